package com.symero.print;

import static com.symero.print.Agente.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.print.PrintServiceLookup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import backend.BackendStub;

/** The local jobs, each through the running program. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgenteLocalTest {
    static final ObjectMapper MAPPER = new ObjectMapper();

    @BeforeAll
    static void arrancar() throws Exception {
        iniciar();
    }

    static String texto(String selector) throws Exception {
        return fx(() -> ((Label) ventana().getScene().lookup(selector)).getText());
    }

    static ComboBox<String> combo(String id) throws Exception {
        return nodo("#" + id);
    }

    static JsonNode configUpdate(List<String> recibidos, String campo, String valor) throws Exception {
        esperar(() -> recibidos.stream().anyMatch(m -> m.contains("config_update") && m.contains("\"" + campo + "\":\"" + valor + "\"")),
                "config_update con " + campo + "=" + valor);
        return MAPPER.readTree(recibidos.stream().filter(m -> m.contains("\"" + campo + "\":\"" + valor + "\"")).findFirst().get());
    }

    @Test
    @Order(1)
    void arrancaConVentanaTemaYServidor() throws Exception {
        assertTrue(fx(() -> ventana().isShowing()));
        assertTrue(raiz().getStyleClass().contains("dark-theme"));
        assertNotNull(fx(() -> ((ImageView) ventana().getScene().lookup("#logoImage")).getImage()));
        assertEquals("v4.2", texto("#headerVersionLabel"));
        assertEquals("v4.2", texto("#footerVersionLabel"));
        esperar(() -> texto("#statusLabel").equals("Esperando conexión...")
                && fx(() -> ((Circle) ventana().getScene().lookup("#statusCircle")).getFill().equals(Color.RED)), "estado rojo");
        esperar(() -> consola().contains("AudreyPrint iniciado."), "línea de inicio");
        assertTrue(Files.exists(Path.of("config/config.json")));
        JsonNode config = MAPPER.readTree(http("GET", "/api/config", null).body());
        assertEquals(ConfigManager.getConfig().printServerPort, config.path("printServerPort").asInt());
    }

    @Test
    @Order(2)
    void combosListanImpresorasYRecargarConservaLasQueExisten() throws Exception {
        int servicios = PrintServiceLookup.lookupPrintServices(null, null).length;
        List<String> items = fx(() -> List.copyOf(combo("cajaPrinterCombo").getItems()));
        assertEquals(MainController.NONE_OPTION, items.get(0));
        assertTrue(items.containsAll(List.of("Caja", "Cocina")));
        assertEquals(servicios + 1, items.size());

        fx(() -> {
            combo("cocinaPrinterCombo").setValue("Cocina");
            combo("barPrinterCombo").setValue("Desconectada");
            return null;
        });
        pulsar(ventana(), "Recargar impresoras");
        esperar(() -> consola().contains("Impresoras disponibles recargadas: " + servicios + " encontradas.")
                && fx(() -> combo("barPrinterCombo").getValue()).equals(MainController.NONE_OPTION), "recarga");
        assertEquals("Cocina", fx(() -> combo("cocinaPrinterCombo").getValue()));
    }

    @Test
    @Order(3)
    void elegirImpresoraGuardaYDifundeLaConfig() throws Exception {
        List<String> recibidos = lista();
        WebSocket cliente = ws("/api/status", recibidos);
        fx(() -> {
            combo("barPrinterCombo").setValue(MainController.NONE_OPTION);
            combo("cajaPrinterCombo").setValue(MainController.NONE_OPTION);
            combo("cajaPrinterCombo").setValue("Caja");
            return null;
        });
        JsonNode data = configUpdate(recibidos, "cajaPrinter", "Caja").path("data");
        assertEquals("", data.path("barPrinter").asText());
        assertTrue(data.path("printers").toString().contains("\"Cocina\""));
        assertEquals("Caja", ConfigManager.getConfig().cajaPrinter);

        recibidos.clear();
        pulsar(ventana(), "Guardar impresoras");
        esperar(() -> !recibidos.isEmpty(), "config_update al guardar");
        assertEquals("Impresoras guardadas.", texto("#statusLabel"));
        assertTrue(consola().contains("Impresoras guardadas localmente."));
        cliente.sendClose(1000, "fin").join();
    }

    @Test
    @Order(4)
    void temaSeAlternaYSeGuarda() throws Exception {
        Object logoOscuro = fx(() -> ((ImageView) ventana().getScene().lookup("#logoImage")).getImage());
        pulsar(ventana(), "Modo Oscuro");
        esperar(() -> "light".equals(ConfigManager.getConfig().theme), "tema claro guardado");
        assertTrue(raiz().getStyleClass().contains("light-theme"));
        assertFalse(raiz().getStyleClass().contains("dark-theme"));
        assertNotSame(logoOscuro, fx(() -> ((ImageView) ventana().getScene().lookup("#logoImage")).getImage()));
        assertTrue(Files.readString(Path.of("config/config.json")).contains("\"theme\":\"light\""));
        pulsar(ventana(), "Modo Claro");
        esperar(() -> "dark".equals(ConfigManager.getConfig().theme), "tema oscuro guardado");
        assertTrue(raiz().getStyleClass().contains("dark-theme"));
    }

    static void ajustar(Stage ajustes, int puerto, boolean autoStart, String boton) throws Exception {
        fx(() -> {
            ((Spinner<Integer>) ajustes.getScene().lookup("#portSpinner")).getValueFactory().setValue(puerto);
            ((CheckBox) ajustes.getScene().lookup("#autoStartCheckbox")).setSelected(autoStart);
            return null;
        });
        pulsar(ajustes, boton);
        esperar(() -> ventana("Configuración") == null, "cierre de ajustes");
    }

    @Test
    @Order(5)
    void ajustesGuardanPuertoYAutoStartOCancelan() throws Exception {
        int anterior = ConfigManager.getConfig().printServerPort;
        int nuevo = puertoLibre();
        Stage ajustes = abrirAjustes();
        assertTrue(fx(() -> ajustes.getScene().getRoot().getStyleClass().contains("dark-theme")));
        assertEquals(anterior, (int) fx(() -> ((Spinner<Integer>) ajustes.getScene().lookup("#portSpinner")).getValue()));
        ajustar(ajustes, nuevo, true, "Guardar");
        assertEquals(nuevo, ConfigManager.getConfig().printServerPort);
        assertTrue(ConfigManager.getConfig().autoStart);
        assertEquals(200, http("GET", "/api/config", null).statusCode());
        assertThrows(java.net.ConnectException.class, () -> http("GET", "http://localhost:" + anterior + "/api/config", null));

        ajustar(abrirAjustes(), anterior, false, "Cancelar");
        assertEquals(nuevo, ConfigManager.getConfig().printServerPort);
        assertTrue(ConfigManager.getConfig().autoStart);
    }

    @Test
    @Order(6)
    void consolaRegistraConHoraYSeLimpia() throws Exception {
        Launcher.getMainController().logToConsole("Prueba de consola");
        esperar(() -> consola().matches("(?s).*\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\] Prueba de consola\n.*"), "línea con hora");
        pulsar(ventana(), "Limpiar consola");
        esperar(() -> consola().isEmpty(), "consola vacía");
    }

    @Test
    @Order(7)
    void historialCargaLasUltimas100GuardaYSeLimpia() throws Exception {
        List<String> cargados = fx(() -> historial().getItems().stream().map(MainController.PrintLogEntry::getDoc)
                .filter(d -> d.startsWith("hist-") || d.equals("roto")).toList());
        assertEquals(99, cargados.size());
        assertEquals("hist-100", cargados.get(0));
        assertEquals("hist-2", cargados.get(98));

        Launcher.getMainController().addHistoryEntry("Venta: H-1", "Caja", "EXITO");
        assertEquals("EXITO", fila("Venta: H-1").getStatus());
        List<String> lineas = Files.readAllLines(Path.of("logs/print_history.log"));
        assertTrue(lineas.get(lineas.size() - 1).endsWith(" | Venta: H-1 | Caja | EXITO"));

        pulsar(ventana(), "Limpiar historial");
        esperar(() -> !Files.exists(Path.of("logs/print_history.log")), "borrado del archivo");
        assertTrue(fx(() -> historial().getItems().isEmpty()));
    }

    @Test
    @Order(8)
    void apiDeConfigLeeGuardaDifundeYRechazaCuerposIlegibles() throws Exception {
        HttpResponse<String> get = http("GET", "/api/config", null);
        assertTrue(MAPPER.readTree(get.body()).path("printers").toString().contains("\"Caja\""));

        List<String> recibidos = lista();
        WebSocket cliente = ws("/api/status", recibidos);
        HttpResponse<String> post = http("POST", "/api/config",
                json("cajaPrinter", "Cocina", "cocinaPrinter", "Caja", "barPrinter", ""));
        assertEquals("{\"status\":\"ok\"}", post.body());
        configUpdate(recibidos, "cocinaPrinter", "Caja");
        esperar(() -> fx(() -> combo("cajaPrinterCombo").getValue()).equals("Cocina"), "combos refrescados");
        assertTrue(Files.readString(Path.of("config/config.json")).contains("\"cocinaPrinter\":\"Caja\""));
        cliente.sendClose(1000, "fin").join();

        HttpResponse<String> malo = http("POST", "/api/config", "esto no es json");
        assertEquals(400, malo.statusCode());
        assertTrue(malo.body().startsWith("{\"status\":\"error\""));

        HttpResponse<String> cors = HTTP.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base() + "/api/config"))
                .header("Origin", "http://pos.local").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("*", cors.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
    }

    @Test
    @Order(9)
    void impresionDirectaConFallbackSinConfigurarYErrores() throws Exception {
        http("POST", "/api/config", json("cajaPrinter", "Caja", "cocinaPrinter", "", "barPrinter", ""));
        List<String> estados = lista();
        fx(() -> {
            ((Label) ventana().getScene().lookup("#statusLabel")).textProperty().addListener((o, a, b) -> estados.add(b));
            return null;
        });
        String pdf = Base64.getEncoder().encodeToString(BackendStub.ticket(List.of("Venta R-1")));

        HttpResponse<String> resp = http("POST", "/api/print", json("pdfBase64", pdf, "printerType", "CAJA",
                "documentType", "VENTA", "referencia", "R-1", "sucursalId", "S9", "token", "t9", "backendUrl", "http://localhost:2"));
        assertEquals("{\"status\":\"ok\",\"pdfDirecto\":true}", resp.body());
        MainController.PrintLogEntry fila = fila("Venta sin conexión: R-1");
        assertEquals("Caja", fila.getPrinter());
        assertEquals("EXITO", fila.getStatus());
        assertTrue(estados.contains("Impresión recibida..."));
        assertEquals(List.of("S9", "t9", "http://localhost:2"), List.of(ConfigManager.getConfig().sucursalId,
                ConfigManager.getConfig().token, ConfigManager.getConfig().backendUrl));

        http("POST", "/api/print", json("pdfBase64", pdf, "printerType", "COCINA", "documentType", "COM",
                "referencia", "R-2", "fallbackCaja", true));
        assertEquals("Caja", fila("Comanda sin conexión: R-2").getPrinter());

        http("POST", "/api/print", json("pdfBase64", pdf, "printerType", "BAR", "documentType", "COM", "referencia", "R-3"));
        assertEquals("SIN CONFIGURAR", fila("Comanda sin conexión: R-3").getStatus());

        http("POST", "/api/print", json("pdfBase64", "bm8gZXMgdW4gcGRm", "printerType", "CAJA", "referencia", "R-4"));
        assertEquals("ERROR", fila("Venta sin conexión: R-4").getStatus());

        assertEquals(500, http("POST", "/api/print", "{roto").statusCode());
    }

    @Test
    @Order(10)
    void socketDeEstadoConectaRespondePingYVuelveAEsperar() throws Exception {
        List<String> recibidos = lista();
        WebSocket cliente = ws("/api/status", recibidos);
        esperar(() -> texto("#statusLabel").equals("Conectado a Audrey Cliente"), "estado conectado");
        cliente.sendText("ping", true);
        esperar(() -> recibidos.contains("pong"), "pong");
        cliente.sendClose(1000, "fin").join();
        esperar(() -> texto("#statusLabel").equals("Esperando conexión..."), "estado en espera");
    }

    @Test
    @Order(13)
    void cerrarLaVentanaSoloLaOcultaYElServidorSigue() throws Exception {
        Stage principal = ventana();
        fx(() -> {
            principal.fireEvent(new WindowEvent(principal, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        assertFalse(fx(principal::isShowing));
        assertEquals(200, http("GET", "/api/config", null).statusCode());
        fx(() -> {
            principal.show();
            return null;
        });
    }

    @Test
    @Order(15)
    void vistaPreviaMuestraLaPrimeraPaginaEImprimeSoloConImprimir() throws Exception {
        byte[] pdf = BackendStub.ticket(List.of("Vista previa"));
        AtomicBoolean impreso = new AtomicBoolean();
        for (String boton : List.of("Cerrar", "Imprimir")) {
            Platform.runLater(() -> PreviewDialog.showPreview(pdf, () -> impreso.set(true)));
            esperar(() -> ventana("Vista Previa del Ticket") != null, "vista previa");
            Stage vista = ventana("Vista Previa del Ticket");
            assertNotNull(fx(() -> ((ImageView) vista.getScene().getRoot().lookup(".image-view")).getImage()));
            pulsar(vista, boton);
            esperar(() -> ventana("Vista Previa del Ticket") == null, "cierre de la vista previa");
            assertEquals(boton.equals("Imprimir"), impreso.get());
        }
    }

    @Test
    @Order(16)
    void archivoDeConfigCaeAlDelUsuarioYAValoresPorDefecto() throws Exception {
        Path local = Path.of("config/config.json");
        Path usuario = Path.of(System.getProperty("user.home"), ".audreyprint", "config.json");
        byte[] guardado = Files.readAllBytes(local);
        try {
            Files.writeString(local, "{ roto");
            ConfigManager.loadConfig();
            assertEquals(9090, ConfigManager.getConfig().printServerPort);
            assertEquals("{ roto", Files.readString(local));

            Files.delete(local);
            Files.createDirectories(usuario.getParent());
            Files.writeString(usuario, "{\"sucursalId\": \"S-usuario\", \"desconocido\": 1}");
            ConfigManager.loadConfig();
            assertEquals("S-usuario", ConfigManager.getConfig().sucursalId);

            Files.delete(usuario);
            ConfigManager.loadConfig();
            assertEquals("", ConfigManager.getConfig().sucursalId);
            assertTrue(Files.exists(local));
        } finally {
            Files.write(local, guardado);
            ConfigManager.loadConfig();
        }
    }
}
