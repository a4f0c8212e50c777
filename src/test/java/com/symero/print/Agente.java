package com.symero.print;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the program once per test JVM through Launcher, as its users do, from a working directory
 * under target/ with a free port and a localhost backend, and drives its windows.
 */
final class Agente {
    static final HttpClient HTTP = HttpClient.newHttpClient();
    private static boolean iniciado;

    static synchronized void iniciar() throws Exception {
        if (iniciado) return;
        iniciado = true;
        for (String dir : List.of("config", "logs", "home")) {
            try (var files = Files.walk(Path.of(dir))) {
                files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) {
            }
        }
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/config.json"),
                "{\"printServerPort\": " + puertoLibre() + ", \"backendUrl\": \"http://localhost:1\"}");
        // 102 history lines: the first two fall outside the last 100, and one has too few fields.
        List<String> historial = new ArrayList<>();
        for (int i = 0; i <= 100; i++) historial.add("2026-01-01 10:00:00 | hist-" + i + " | Caja | EXITO");
        historial.add(50, "2026-01-01 10:00:00 | roto");
        Files.createDirectories(Path.of("logs"));
        Files.write(Path.of("logs/print_history.log"), historial);

        Thread app = new Thread(() -> Launcher.main(new String[0]));
        app.setDaemon(true);
        app.start();
        esperar(() -> Launcher.getMainController() != null && ventana() != null, "ventana principal");
        esperar(() -> http("GET", "/api/config", null).statusCode() == 200, "servidor de impresión");
    }

    static int puertoLibre() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String base() {
        return "http://localhost:" + ConfigManager.getConfig().printServerPort;
    }

    static HttpResponse<String> http(String method, String path, String body) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base() + path));
        req.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A WebSocket client on the print server that keeps every text it receives. */
    static WebSocket ws(String path, List<String> recibidos) throws Exception {
        WebSocket ws = HTTP.newWebSocketBuilder().buildAsync(URI.create(base().replace("http", "ws") + path),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        recibidos.add(data.toString());
                        return WebSocket.Listener.super.onText(ws, data, last);
                    }
                }).get(10, TimeUnit.SECONDS);
        // The server may register the client just after the upgrade; once it answers a ping, it has.
        ws.sendText("ping", true);
        esperar(() -> recibidos.remove("pong"), "registro del cliente");
        return ws;
    }

    static List<String> lista() {
        return new CopyOnWriteArrayList<>();
    }

    static <T> T fx(Callable<T> accion) throws Exception {
        if (Platform.isFxApplicationThread()) return accion.call();
        FutureTask<T> tarea = new FutureTask<>(accion);
        Platform.runLater(tarea);
        return tarea.get(10, TimeUnit.SECONDS);
    }

    /** Waits up to 15 s for the condition; one that throws counts as not yet. */
    static void esperar(Callable<Boolean> condicion, String que) throws InterruptedException {
        long fin = System.currentTimeMillis() + 15000;
        while (!cumple(condicion)) {
            assertTrue(System.currentTimeMillis() < fin, "no llegó: " + que);
            Thread.sleep(50);
        }
    }

    private static boolean cumple(Callable<Boolean> condicion) {
        try {
            return condicion.call();
        } catch (Exception e) {
            return false;
        }
    }

    static Stage ventana(String titulo) {
        try {
            return fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s && titulo.equals(s.getTitle()))
                    .map(w -> (Stage) w).findFirst().orElse(null));
        } catch (Exception e) {
            return null;
        }
    }

    static Stage ventana() {
        return ventana("AudreyPrint");
    }

    static Stage abrirAjustes() throws Exception {
        pulsar(ventana(), "Configuración");
        esperar(() -> ventana("Configuración") != null, "ventana de ajustes");
        return ventana("Configuración");
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T nodo(String selector) throws Exception {
        return fx(() -> (T) ventana().getScene().lookup(selector));
    }

    /** Fires the button with that text in the window, without waiting: it may open a modal. */
    static void pulsar(Window w, String texto) throws Exception {
        Parent raiz = w.getScene().getRoot();
        ButtonBase boton = fx(() -> java.util.stream.Stream.concat(raiz.lookupAll(".button").stream(),
                        raiz.lookupAll(".toggle-button").stream())
                .map(n -> (ButtonBase) n).filter(b -> texto.equals(b.getText())).findFirst().orElseThrow());
        Platform.runLater(boton::fire);
    }

    static String consola() throws Exception {
        return fx(() -> ((TextArea) ventana().getScene().lookup("#consoleArea")).getText());
    }

    static TableView<MainController.PrintLogEntry> historial() throws Exception {
        return nodo("#historyTable");
    }

    /** Waits for a new top history row for that document and returns it. */
    static MainController.PrintLogEntry fila(String doc) throws Exception {
        esperar(() -> fx(() -> !historial().getItems().isEmpty()
                && historial().getItems().get(0).getDoc().equals(doc)), "fila de historial " + doc);
        return fx(() -> historial().getItems().get(0));
    }

    /** The open dialog (Alert) whose texts contain that text. */
    static DialogPane dialogo(String texto) throws Exception {
        esperar(() -> dialogoAbierto(texto) != null, "diálogo con " + texto);
        return dialogoAbierto(texto);
    }

    static DialogPane dialogoAbierto(String texto) {
        try {
            return fx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
                    .filter(r -> r instanceof DialogPane p && (p.getHeaderText() + p.getContentText()).contains(texto))
                    .map(r -> (DialogPane) r).findFirst().orElse(null));
        } catch (Exception e) {
            return null;
        }
    }

    /** Closes a dialog with its cancel button, or its only one. */
    static void cerrar(DialogPane dialogo) throws Exception {
        Button boton = fx(() -> (Button) dialogo.lookupButton(dialogo.getButtonTypes().stream()
                .filter(b -> b.getButtonData().isCancelButton()).findFirst().orElse(dialogo.getButtonTypes().get(0))));
        Window ventana = fx(() -> dialogo.getScene().getWindow());
        Platform.runLater(boton::fire);
        esperar(() -> !ventana.isShowing(), "cierre del diálogo");
    }

    static String json(Object... claveValor) throws Exception {
        java.util.Map<Object, Object> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < claveValor.length; i += 2) m.put(claveValor[i], claveValor[i + 1]);
        return new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(m);
    }

    static Parent raiz() throws Exception {
        return fx(() -> ventana().getScene().getRoot());
    }
}
