package com.symero.print;

import static com.symero.print.Agente.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.WebSocket;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import backend.BackendStub;

/** The jobs that go through the backend, against the stand-in on localhost. */
class BackendTest {
    static BackendStub stub;

    @BeforeAll
    static void arrancar() throws Exception {
        iniciar();
        stub = new BackendStub(0, "secreto", "4.3", "http://localhost/descargas/AudreyPrint-4.3.exe");
        http("POST", "/api/config", json("cajaPrinter", "Caja", "cocinaPrinter", "Cocina", "barPrinter", ""));
    }

    @AfterAll
    static void parar() {
        stub.stop();
    }

    static String backend() {
        return "http://localhost:" + stub.port();
    }

    static void esperarLog(String texto) throws InterruptedException {
        esperar(() -> stub.log.stream().anyMatch(l -> l.contains(texto)), "el backend recibió " + texto);
    }

    /** Waits for a message of that type from an agent of that sucursal. */
    static void esperarMensaje(String sucursalId, String tipo) throws InterruptedException {
        esperar(() -> stub.log.stream().anyMatch(l -> l.startsWith("agente " + sucursalId + ": ")
                && l.contains("\"type\":\"" + tipo + "\"")), tipo + " de " + sucursalId);
    }

    @Test
    void imprimeElPdfQueTraeDelBackendSegunElDocumento() throws Exception {
        http("POST", "/api/print", json("ventaId", "V-1", "sucursalId", "S1", "token", "secreto", "backendUrl", backend()));
        assertEquals("EXITO", fila("Venta: V-1").getStatus());
        esperarLog("GET /api/v1/billing/S1/ventas/V-1/comprobante");

        http("POST", "/api/print", json("comandaId", "C-1", "documentType", "COM", "itemIds", List.of("a", "b"),
                "printerType", "COCINA", "sucursalId", "S1", "token", "secreto", "backendUrl", backend()));
        assertEquals("Cocina", fila("COM: C-1").getPrinter());
        esperarLog("GET /api/v1/restaurant/S1/comandas/C-1/comprobante?itemIds=a,b");

        http("POST", "/api/print", json("comandaId", "C-3", "documentType", "COM", "printerType", "BAR",
                "fallbackCaja", true, "sucursalId", "S1", "token", "secreto", "backendUrl", backend()));
        assertEquals("Caja", fila("COM: C-3").getPrinter());

        http("POST", "/api/print", json("comandaId", "C-2", "documentType", "PRE_CUENTA", "subCuenta", "2",
                "sucursalId", "S1", "token", "secreto", "backendUrl", backend()));
        assertEquals("EXITO", fila("PRE_CUENTA: C-2").getStatus());
        esperarLog("GET /api/v1/restaurant/S1/comandas/C-2/pre-cuenta?subCuenta=2");

        http("POST", "/api/print", json("ventaId", "V-3", "sucursalId", "S1", "token", "otro", "backendUrl", backend()));
        assertEquals("HTTP 401", fila("Venta: V-3").getStatus());
    }

    @Test
    void enlaceConElBackendSeAbrePorHandshakeArranqueOConfigYRecibeTrabajos() throws Exception {
        List<String> recibidos = lista();
        WebSocket cliente = ws("/api/status", recibidos);
        cliente.sendText(json("type", "handshake", "token", "secreto", "sucursalId", "S2", "backendUrl", backend()), true);
        esperarMensaje("S2", "handshake");
        esperarMensaje("S2", "config");
        assertTrue(stub.log.stream().anyMatch(l -> l.startsWith("agente S2") && l.contains("\"cajaPrinter\":\"Caja\"")));
        esperar(() -> recibidos.stream().anyMatch(m -> m.contains("config_update") && m.contains("\"sucursalId\":\"S2\"")),
                "config_update tras el handshake");
        esperar(() -> consola().contains("Handshake de sincronización recibido."), "handshake en consola");
        cliente.sendClose(1000, "fin").join();

        String enviado = http("POST", backend() + "/stub/print-jobs",
                json("sucursalId", "S2", "token", "secreto", "ventaId", "V-4", "printerType", "CAJA")).body();
        assertEquals("{\"sent\":1}", enviado);
        assertEquals("EXITO", fila("Venta: V-4").getStatus());

        // A long sale: its message is large enough to arrive in several parts.
        List<String> lineas = IntStream.range(0, 2000).mapToObj(i -> "Producto " + i + " " + UUID.randomUUID()).toList();
        http("POST", backend() + "/stub/print-jobs", json("sucursalId", "S2", "token", "secreto", "referencia", "V-5",
                "pdfBase64", Base64.getEncoder().encodeToString(BackendStub.ticket(lineas))));
        assertEquals("EXITO", fila("Venta sin conexión: V-5").getStatus());

        long conexiones = stub.log.stream().filter(l -> l.equals("agente conectado: sucursal S2")).count();
        PrintServer.stopServer();
        PrintServer.startServer();
        esperar(() -> stub.log.stream().filter(l -> l.equals("agente conectado: sucursal S2")).count() > conexiones,
                "reconexión al arrancar");

        http("POST", "/api/config", json("cajaPrinter", "Caja", "cocinaPrinter", "Cocina", "barPrinter", "",
                "sucursalId", "S3", "token", "secreto", "backendUrl", backend()));
        esperarMensaje("S3", "handshake");
        esperarMensaje("S3", "config");

        // Without token and backendUrl the saved ones are kept.
        http("POST", "/api/config", json("cajaPrinter", "Caja", "sucursalId", "S4"));
        esperarMensaje("S4", "handshake");

        PrintStream err = System.err;
        ByteArrayOutputStream errores = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errores, true));
        try {
            http("POST", "/api/config", json("sucursalId", "S5", "backendUrl", "http://localhost:1"));
            esperar(() -> errores.toString().contains("Failed to connect to backend WS"), "fallo de conexión informado");
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void buscarActualizacionesOfreceLaNuevaDiceAlDiaOMuestraElError() throws Exception {
        ConfigManager.getConfig().backendUrl = backend();
        Stage ajustes = abrirAjustes();
        pulsar(ajustes, "Buscar actualizaciones");
        cerrar(dialogo("Nueva versión 4.3"));
        pulsar(ajustes, "Cancelar");

        BackendStub igual = new BackendStub(0, "secreto", "4.2", "http://localhost/descargas/AudreyPrint-4.2.exe");
        ConfigManager.getConfig().backendUrl = "http://localhost:" + igual.port();
        // A check still closing its dialog ignores a new call, so the call is repeated until one opens.
        esperar(() -> {
            AutoUpdater.checkForUpdates(true);
            return dialogoAbierto("actualizado") != null;
        }, "aviso de versión al día");
        cerrar(dialogo("actualizado"));
        Thread.sleep(300);
        AutoUpdater.checkForUpdates(false);
        Thread.sleep(1000);
        assertNull(dialogoAbierto(""));

        igual.stop();
        esperar(() -> {
            AutoUpdater.checkForUpdates(true);
            return dialogoAbierto("No se pudo buscar actualizaciones") != null;
        }, "aviso de error");
        cerrar(dialogo("No se pudo buscar actualizaciones"));

        assertTrue(AutoUpdater.esMasNueva("4.10", "4.9"));
        assertFalse(AutoUpdater.esMasNueva("4.2", "4.2"));
        assertFalse(AutoUpdater.esMasNueva("4.1.9", "4.2"));
    }
}
