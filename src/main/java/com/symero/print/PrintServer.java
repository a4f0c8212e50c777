/*
 * Runs a local print bridge made of a Javalin HTTP and WebSocket server for the local frontend and
 * a client WebSocket to the backend, and both feed print jobs into handlePrintJob. A job either
 * carries a base64 PDF that is printed directly or names a sale or comanda whose PDF is fetched
 * over HTTP with a bearer token. imprimirPdf then maps the job's printer type to a configured
 * printer name and prints every page. Connection data from jobs, handshakes and posted settings is
 * written into the ConfigManager config and saved, and the backend socket is reopened when that
 * data changes. All state is static: the server, the open status sockets, three UI callbacks and
 * the current backend socket.
 */
package com.symero.print;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.Javalin;
import io.javalin.websocket.WsContext;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;

public class PrintServer {
    private static Javalin app;
    /**
     * Holds the open /api/status sockets. It is a concurrent set because route handlers, debounce
     * threads and broadcastConfigUpdate use it from different threads.
     */
    private static final Set<WsContext> connectedClients = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * These are the UI hooks installed by setCallbacks. Each may be null and is checked before it
     * runs.
     */
    private static Runnable onClientConnected;
    private static Runnable onClientDisconnected;
    private static Runnable onPrintReceived;
    private static final ObjectMapper mapper = new ObjectMapper();

    // Persistent WS connection to backend for print jobs
    private static java.net.http.WebSocket backendWs;
    /**
     * One HTTP client builds every backend WebSocket. backendWs holds a socket only from its
     * onOpen until it closes or is replaced.
     */
    private static final java.net.http.HttpClient WS_HTTP = java.net.http.HttpClient.newHttpClient();

    /**
     * Closes any stored backend socket, then opens a new one asynchronously. The call returns
     * before the connection exists, and backendWs is set only once the socket opens. The http or
     * https scheme becomes ws or wss, and the token and sucursalId are appended as query
     * parameters under /ws/print.
     */
    public static void connectToBackend(String backendUrl, String token, String sucursalId) {
        disconnectFromBackend();
        try {
            String wsUrl = backendUrl.replace("http://", "ws://").replace("https://", "wss://") + "/ws/print?token="
                    + token + "&sucursalId=" + sucursalId;
            // The token value, up to the next &, is replaced by *** before the URL is logged.
            System.out.println(
                    "Connecting to backend WS: " + wsUrl.replaceFirst("token=[^&]*", "token=***"));

            WS_HTTP.newWebSocketBuilder()
                    .buildAsync(URI.create(wsUrl), new java.net.http.WebSocket.Listener() {
                        @Override
                        public void onOpen(java.net.http.WebSocket webSocket) {
                            // Storing the socket lets disconnectFromBackend and the config
                            // endpoint reach it. The handshake and then the printer config are
                            // sent before any incoming message is requested.
                            backendWs = webSocket;
                            System.out.println("Backend WS connected");
                            try {
                                String hs = mapper.writeValueAsString(Map.of(
                                        "type", "handshake",
                                        "sucursalId", sucursalId));
                                // Only one text send may be pending at a time: the config waits for it.
                                webSocket.sendText(hs, true).join();
                            } catch (Exception e) {
                                System.err.println("Failed to send handshake: " + e.getMessage());
                            }
                            sendPrinterConfig(webSocket);
                            // Without this first request the listener never receives a message.
                            webSocket.request(1);
                        }

                        // A message may arrive in several parts; it is handled once the last one is in.
                        private final StringBuilder message = new StringBuilder();

                        @Override
                        public java.util.concurrent.CompletionStage<?> onText(java.net.http.WebSocket webSocket,
                                CharSequence data, boolean last) {
                            // Parts are joined in this builder, which belongs to one connection.
                            // It is cleared after each complete message, so the next message
                            // starts empty.
                            message.append(data);
                            if (!last)
                                return java.net.http.WebSocket.Listener.super.onText(webSocket, data, last);
                            String text = message.toString();
                            message.setLength(0);
                            try {
                                // A bad message is only logged. The builder was already reset, so
                                // later messages are unaffected.
                                handlePrintJob(mapper.readTree(text));
                            } catch (Exception e) {
                                System.err.println("Error processing WS print job: " + e.getMessage());
                            }
                            return java.net.http.WebSocket.Listener.super.onText(webSocket, data, last);
                        }

                        @Override
                        public void onError(java.net.http.WebSocket webSocket, Throwable error) {
                            System.err.println("Backend WS error: " + error.getMessage());
                        }

                        @Override
                        public java.util.concurrent.CompletionStage<?> onClose(java.net.http.WebSocket webSocket,
                                int statusCode, String reason) {
                            System.out.println("Backend WS closed: " + statusCode + " " + reason);
                            // Clears the field only if it still holds this socket, so closing an
                            // old connection does not drop a newer one stored by a later
                            // connectToBackend.
                            if (backendWs == webSocket)
                                backendWs = null;
                            return java.net.http.WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
                        }
                    })
                    .exceptionally(e -> {
                        System.err.println("Failed to connect to backend WS: " + e.getMessage());
                        return null;
                    });

        } catch (Exception e) {
            // Catches failures raised before the asynchronous build starts, such as a malformed
            // URI rejected by URI.create.
            System.err.println("Failed to connect to backend WS: " + e.getMessage());
        }
    }

    /**
     * Sends the three printer names as a config message. Null names are sent as empty strings
     * because Map.of rejects null values. The send is not waited for.
     */
    private static void sendPrinterConfig(java.net.http.WebSocket ws) {
        try {
            ConfigManager.AppConfig config = ConfigManager.getConfig();
            String cfg = mapper.writeValueAsString(Map.of(
                    "type", "config",
                    "cajaPrinter", config.cajaPrinter != null ? config.cajaPrinter : "",
                    "cocinaPrinter", config.cocinaPrinter != null ? config.cocinaPrinter : "",
                    "barPrinter", config.barPrinter != null ? config.barPrinter : ""));
            ws.sendText(cfg, true);
        } catch (Exception e) {
            System.err.println("Failed to send printer config: " + e.getMessage());
        }
    }

    /**
     * Sends a normal close with code 1000 and forgets the socket at once, so the socket's onClose
     * later finds the field already changed.
     */
    public static void disconnectFromBackend() {
        if (backendWs != null) {
            backendWs.sendClose(1000, "Shutdown");
            backendWs = null;
        }
    }

    /**
     * Passing null for any callback turns that event off.
     */
    public static void setCallbacks(Runnable onConnect, Runnable onDisconnect, Runnable onPrint) {
        onClientConnected = onConnect;
        onClientDisconnected = onDisconnect;
        onPrintReceived = onPrint;
    }

    /**
     * Refreshes config.printers with the names of the installed print services, or an empty array
     * if the lookup throws. It then sends the whole config to every open status socket, wrapped as
     * a config_update message.
     */
    public static void broadcastConfigUpdate() {
        ConfigManager.AppConfig config = ConfigManager.getConfig();
        // Populate printers list for the frontend
        try {
            javax.print.PrintService[] services = javax.print.PrintServiceLookup.lookupPrintServices(null, null);
            String[] list = new String[services.length];
            for (int i = 0; i < services.length; i++) {
                list[i] = services[i].getName();
            }
            config.printers = list;
        } catch (Exception e) {
            config.printers = new String[0];
        }

        String json;
        try {
            json = mapper.writeValueAsString(config);
        } catch (Exception e) {
            // If the config cannot be serialized, nothing is broadcast.
            return;
        }
        for (WsContext ctx : connectedClients) {
            if (ctx.session.isOpen()) {
                ctx.send("{\"type\": \"config_update\", \"data\": " + json + "}");
            }
        }
    }

    /**
     * Missing text fields become empty strings through asText() or null through asText(null), and
     * printerType and documentType default to CAJA and VENTA. Fetch and print failures are caught
     * here, logged and added to the history, so callers do not see them.
     */
    public static void handlePrintJob(JsonNode root) {
        String sucursalId = root.path("sucursalId").asText();
        String ventaId = root.path("ventaId").asText(null);
        String comandaId = root.path("comandaId").asText(null);
        String token = root.path("token").asText();
        String backendUrl = root.path("backendUrl").asText();
        String printerType = root.path("printerType").asText("CAJA");
        String documentType = root.path("documentType").asText("VENTA");
        String pdfBase64 = root.path("pdfBase64").asText(null);
        String referencia = root.path("referencia").asText(null);
        boolean fallbackCaja = root.path("fallbackCaja").asBoolean(false);
        MainController main = Launcher.getMainController();

        // Update config with the job's connection data (only if sucursalId provided)
        ConfigManager.AppConfig config = ConfigManager.getConfig();
        // An empty backendUrl in the job falls back to the configured one, and the HTTP fetch
        // below uses that value.
        if (backendUrl == null || backendUrl.isBlank()) {
            backendUrl = config.getEffectiveBackendUrl();
        }
        // Connection data is stored and saved only when the job names a sucursal. A blank token or
        // URL keeps the stored value.
        if (sucursalId != null && !sucursalId.isBlank()) {
            config.sucursalId = sucursalId;
            if (token != null && !token.isBlank())
                config.token = token;
            if (backendUrl != null && !backendUrl.isBlank())
                config.backendUrl = backendUrl;
            ConfigManager.saveConfig();
        }

        // COM and both spellings of PRE-CUENTA count as comanda documents. Anything else,
        // including the default VENTA, is a sale.
        boolean esComanda = "COM".equalsIgnoreCase(documentType)
                || "PRE-CUENTA".equalsIgnoreCase(documentType)
                || "PRE_CUENTA".equalsIgnoreCase(documentType);
        String docLabel = etiquetaDocumento(documentType, esComanda, comandaId, ventaId, referencia);

        if (main != null)
            main.logToConsole("Solicitud de impresión recibida: " + docLabel + ", Impresora=" + printerType);

        // Ruta directa: el POS ya mandó el PDF generado localmente (modo offline).
        // Imprimimos el PDF tal cual, sin pegarle al backend.
        if (pdfBase64 != null && !pdfBase64.isBlank()) {
            if (main != null)
                main.logToConsole("PDF generado sin conexión por el POS");
            try {
                imprimirPdf(java.util.Base64.getDecoder().decode(pdfBase64), printerType, docLabel,
                        main, config, fallbackCaja);
            } catch (Exception e) {
                e.printStackTrace();
                if (main != null) {
                    main.logToConsole("Error de impresión: " + e.getMessage());
                    main.addHistoryEntry(docLabel, printerType, "ERROR");
                }
            }
            return;
        }

        String urlStr;
        // The endpoint depends on the document type and whether itemIds are present
        JsonNode itemIdsNode = root.path("itemIds");
        String itemIdsParam = "";
        // For itemIds ["a","b"] this builds ?itemIds=a,b. An empty or missing array leaves the
        // parameter empty, and only the COM URL uses it.
        if (itemIdsNode.isArray() && itemIdsNode.size() > 0) {
            List<String> ids = new ArrayList<>();
            for (JsonNode n : itemIdsNode)
                ids.add(n.asText());
            itemIdsParam = "?itemIds=" + String.join(",", ids);
        }
        if ("PRE-CUENTA".equalsIgnoreCase(documentType) || "PRE_CUENTA".equalsIgnoreCase(documentType)) {
            String subCuenta = root.path("subCuenta").asText(null);
            // A non-blank subCuenta requests that sub-account's pre-cuenta. Otherwise the whole
            // pre-cuenta is requested.
            String subCuentaParam = (subCuenta != null && !subCuenta.isBlank()) ? "?subCuenta=" + subCuenta : "";
            urlStr = backendUrl + "/api/v1/restaurant/" + sucursalId
                    + "/comandas/" + comandaId + "/pre-cuenta" + subCuentaParam;
        } else if ("COM".equalsIgnoreCase(documentType)) {
            urlStr = backendUrl + "/api/v1/restaurant/" + sucursalId
                    + "/comandas/" + comandaId + "/comprobante" + itemIdsParam;
        } else {
            // Every other document type fetches the sale receipt by ventaId.
            urlStr = backendUrl + "/api/v1/billing/" + sucursalId + "/ventas/" + ventaId + "/comprobante";
        }
        System.out.println("Fetching PDF from: " + urlStr);

        if (main != null)
            main.logToConsole("Obteniendo PDF del servidor...");

        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // The bearer token comes from the job itself, not from the saved config.
            conn.setRequestProperty("Authorization", "Bearer " + token);

            int responseCode = conn.getResponseCode();
            // Only status 200 leads to printing. Any other status is logged and recorded as HTTP
            // followed by the code.
            if (responseCode == 200) {
                try (InputStream is = conn.getInputStream()) {
                    imprimirPdf(is.readAllBytes(), printerType, docLabel, main, config, fallbackCaja);
                }
            } else {
                System.err.println("Failed to fetch PDF. HTTP Code: " + responseCode);
                if (main != null) {
                    main.logToConsole("Error al obtener PDF. Codigo HTTP: " + responseCode);
                    main.addHistoryEntry(docLabel, printerType, "HTTP " + responseCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (main != null) {
                main.logToConsole("Error de impresión: " + e.getMessage());
                main.addHistoryEntry(docLabel, printerType, "ERROR");
            }
        }
    }

    /**
     * Builds the short label used in logs and history. With a referencia, an offline job is
     * labelled by kind: COM with referencia ABCDEFGHIJ gives "Comanda sin conexión: ABCDEFGH".
     * Otherwise a sale with no comandaId gives Venta plus the short ventaId, and anything else
     * gives the document type plus the short comandaId, such as "PRE-CUENTA: 1234abcd".
     */
    private static String etiquetaDocumento(String documentType, boolean esComanda,
            String comandaId, String ventaId, String referencia) {
        if (referencia != null && !referencia.isBlank()) {
            String tipo = "COM".equalsIgnoreCase(documentType) ? "Comanda"
                    : (esComanda ? "Pre-cuenta" : "Venta");
            return tipo + " sin conexión: " + corto(referencia);
        }
        if (!esComanda && (comandaId == null || comandaId.isBlank())) {
            return "Venta: " + corto(ventaId);
        }
        return (documentType != null ? documentType : "Comanda") + ": " + corto(comandaId);
    }

    /**
     * Keeps at most the first 8 characters, so 1234567890 becomes 12345678, and null becomes "-".
     */
    private static String corto(String id) {
        if (id == null) return "-";
        return id.length() > 8 ? id.substring(0, 8) : id;
    }

    /**
     * Prints every page on the printer configured for printerType, using the first page's size as
     * the paper for all pages. Parse and print errors propagate to handlePrintJob, while a missing
     * printer is only logged and recorded as SIN CONFIGURAR.
     */
    private static void imprimirPdf(byte[] pdfBytes, String printerType, String docLabel,
            MainController main, ConfigManager.AppConfig config, boolean fallbackCaja)
            throws Exception {
        try (PDDocument document = Loader.loadPDF(pdfBytes)) {
            // Determine target printer from config
            String targetPrinterName;
            // COCINA and BAR map to their own printers, ignoring case. CAJA and any other value
            // use the Caja printer.
            if ("COCINA".equalsIgnoreCase(printerType)) {
                targetPrinterName = config.cocinaPrinter;
            } else if ("BAR".equalsIgnoreCase(printerType)) {
                targetPrinterName = config.barPrinter;
            } else {
                // Default to Caja for everything else
                targetPrinterName = config.cajaPrinter;
            }

            // Fallback: si se pidió y la impresora de COCINA/BAR no está configurada,
            // se imprime en la de Caja.
            if (fallbackCaja
                    && !"CAJA".equalsIgnoreCase(printerType)
                    && (targetPrinterName == null || targetPrinterName.isBlank()
                            || MainController.NONE_OPTION.equalsIgnoreCase(targetPrinterName.trim()))) {
                targetPrinterName = config.cajaPrinter;
            }

            // A blank name, or one equal to MainController.NONE_OPTION ignoring case and
            // surrounding spaces, turns printing off for this type.
            if (targetPrinterName == null || targetPrinterName.isBlank() || MainController.NONE_OPTION.equalsIgnoreCase(targetPrinterName.trim())) {
                System.out.println("No printer configured for type=" + printerType + ", skipping");
                if (main != null) {
                    main.logToConsole("Sin impresora configurada para " + printerType + ", ignorando");
                    main.addHistoryEntry(docLabel, printerType, "SIN CONFIGURAR");
                }
                return;
            }

            System.out.println("Target Printer: " + targetPrinterName);
            if (main != null)
                main.logToConsole("Imprimiendo en: " + targetPrinterName);

            // Find the PrintService by name
            javax.print.PrintService selectedService = null;
            javax.print.PrintService[] printServices = javax.print.PrintServiceLookup
                    .lookupPrintServices(null, null);
            // Names must match exactly, including case. With no match, the job keeps its default
            // print service.
            for (javax.print.PrintService ps : printServices) {
                if (ps.getName().equals(targetPrinterName)) {
                    selectedService = ps;
                    break;
                }
            }

            PrinterJob job = PrinterJob.getPrinterJob();
            if (selectedService != null) {
                job.setPrintService(selectedService);
            } else {
                System.out.println("Printer not found, using default.");
            }

            // Page 0 must exist. Its media box is in points, the same 1/72 inch unit Paper uses,
            // so the paper matches the page exactly and has no margins.
            PDRectangle mediaBox = document.getPage(0).getMediaBox();
            double pdfWidth = mediaBox.getWidth();
            double pdfHeight = mediaBox.getHeight();

            Paper paper = new Paper();
            paper.setSize(pdfWidth, pdfHeight);
            paper.setImageableArea(0, 0, pdfWidth, pdfHeight);

            PageFormat pf = job.defaultPage();
            pf.setPaper(paper);
            pf.setOrientation(PageFormat.PORTRAIT);

            // SHRINK_TO_FIT scales a page down only when it is larger than the paper. No border is
            // drawn, and a dpi of 0 prints without rasterizing.
            PDFPrintable printable = new PDFPrintable(document, Scaling.SHRINK_TO_FIT, false, 0);
            java.awt.print.Book book = new java.awt.print.Book();
            // All pages share one PageFormat, so later pages of another size are fitted to the
            // first page's paper.
            book.append(printable, pf, document.getNumberOfPages());
            job.setPageable(book);

            job.print();
            System.out.println("Printed successfully!");
            if (main != null) {
                main.logToConsole("Impresión exitosa.");
                // Success is recorded with the printer name, while failures above record the
                // printer type.
                main.addHistoryEntry(docLabel, targetPrinterName, "EXITO");
            }
        }
    }

    /**
     * Starts the Javalin server once on the configured port, with CORS open to any host, and
     * registers the config, print and status routes. A second call while the server is running
     * returns at once. After that, it connects to the backend if the saved credentials are
     * complete.
     */
    public static void startServer() {
        if (app != null)
            return;

        app = Javalin.create(config -> config.bundledPlugins.enableCors(cors -> cors.addRule(it -> it.anyHost())))
                .start(ConfigManager.getConfig().printServerPort);

        // Web Frontend Endpoints
        app.get("/api/config", ctx -> {
            // Returns the config with printers freshly filled from the installed print services,
            // the same way broadcastConfigUpdate does.
            ConfigManager.AppConfig config = ConfigManager.getConfig();
            try {
                javax.print.PrintService[] services = javax.print.PrintServiceLookup.lookupPrintServices(null, null);
                String[] list = new String[services.length];
                for (int i = 0; i < services.length; i++) {
                    list[i] = services[i].getName();
                }
                config.printers = list;
            } catch (Exception e) {
                config.printers = new String[0];
            }
            ctx.json(config);
        });

        app.post("/api/config", ctx -> {
            try {
                ConfigManager.AppConfig newConfig = ctx.bodyAsClass(ConfigManager.AppConfig.class);
                ConfigManager.AppConfig current = ConfigManager.getConfig();
                // A null printer field in the body keeps the current value. An empty string is
                // taken as given and clears the printer.
                current.cajaPrinter = (newConfig.cajaPrinter != null) ? newConfig.cajaPrinter : current.cajaPrinter;
                current.cocinaPrinter = (newConfig.cocinaPrinter != null) ? newConfig.cocinaPrinter
                        : current.cocinaPrinter;
                current.barPrinter = (newConfig.barPrinter != null) ? newConfig.barPrinter : current.barPrinter;

                // Connection fields are applied only with a non-blank sucursalId, and the backend
                // socket is then reopened with them.
                if (newConfig.sucursalId != null && !newConfig.sucursalId.isBlank()) {
                    current.sucursalId = newConfig.sucursalId;
                    if (newConfig.token != null && !newConfig.token.isBlank())
                        current.token = newConfig.token;
                    if (newConfig.backendUrl != null && !newConfig.backendUrl.isBlank())
                        current.backendUrl = newConfig.backendUrl;
                    connectToBackend(current.getEffectiveBackendUrl(), current.token, current.sucursalId);
                }

                // Send updated printer config to backend WS
                if (backendWs != null) {
                    // After a reconnect above, backendWs is cleared until the new socket opens,
                    // and that socket's onOpen sends the config itself.
                    sendPrinterConfig(backendWs);
                }

                ConfigManager.saveConfig();
                // Saving and broadcasting come after all changes, so status clients get the
                // printer list and the new settings.
                broadcastConfigUpdate();

                // UI reactive update
                javafx.application.Platform.runLater(() -> {
                    try {
                        // This runs on the JavaFX application thread because the request thread
                        // must not touch the UI. Any failure here is ignored.
                        MainController controller = Launcher.getMainController();
                        if (controller != null) {
                            controller.reloadSettingsFromConfigObject();
                        }
                    } catch (Exception ignored) {
                    }
                });
                ctx.result("{\"status\":\"ok\"}").contentType("application/json");
            } catch (Exception e) {
                // The message goes through the mapper, so it becomes a quoted, escaped JSON
                // string, or null if the exception has no message.
                ctx.status(400).result("{\"status\":\"error\", \"message\":" + mapper.writeValueAsString(e.getMessage()) + "}");
            }
        });

        // Print Endpoint
        // Expects JSON: { "itemIds": ["id1", "id2"], "token": "...", "sucursalId":
        // "..." }
        app.post("/api/print", ctx -> {
            // The job is handled synchronously, so the response is sent after the print attempt.
            // Failures caught inside handlePrintJob still give status ok, and errors such as
            // invalid JSON give 500.
            String body = ctx.body();
            System.out.println("Received print request via localhost");
            if (onPrintReceived != null)
                onPrintReceived.run();

            try {
                JsonNode job = mapper.readTree(body);
                handlePrintJob(job);
                // pdfDirecto tells the caller the job carried its own PDF and was printed without
                // the backend.
                boolean directo = !job.path("pdfBase64").asText("").isBlank();
                ctx.result(directo ? "{\"status\":\"ok\",\"pdfDirecto\":true}" : "{\"status\":\"ok\"}")
                        .contentType("application/json");
            } catch (Exception e) {
                e.printStackTrace();
                ctx.status(500).result("{\"status\":\"error\", \"message\":" + mapper.writeValueAsString(e.getMessage()) + "}")
                        .contentType("application/json");
            }
        });

        // WebSockets for Status
        app.ws("/api/status", ws -> {
            ws.onConnect(ctx -> {
                connectedClients.add(ctx);
                // onClientConnected runs on every connect, not only the first.
                if (onClientConnected != null)
                    onClientConnected.run();
            });
            ws.onClose(ctx -> {
                connectedClients.remove(ctx);
                // Debounce disconnect: only trigger after 2 seconds of no clients
                Thread.startVirtualThread(() -> {
                    try {
                        // After 2 seconds, the disconnect callback runs only if no client is left,
                        // so a page that reconnects within that time does not trigger it. An
                        // interruption just ends the wait early.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                    if (connectedClients.isEmpty() && onClientDisconnected != null) {
                        onClientDisconnected.run();
                    }
                });
            });
            ws.onMessage(ctx -> {
                String msg = ctx.message();
                if ("ping".equals(msg)) {
                    ctx.send("pong");
                } else if (msg.startsWith("{")) {
                    try {
                        JsonNode node = mapper.readTree(msg);
                        // A handshake overwrites token, sucursalId and backendUrl even when a key
                        // is missing, because asText() turns a missing key into an empty string.
                        // The config is then saved, the backend socket reconnected and the config
                        // broadcast.
                        if ("handshake".equals(node.path("type").asText())) {
                            ConfigManager.AppConfig config = ConfigManager.getConfig();
                            config.token = node.path("token").asText();
                            config.sucursalId = node.path("sucursalId").asText();
                            config.backendUrl = node.path("backendUrl").asText();
                            ConfigManager.saveConfig();

                            connectToBackend(config.getEffectiveBackendUrl(), config.token, config.sucursalId);

                            System.out.println("Handshake recibido y guardado. SucursalId: " + config.sucursalId);
                            javafx.application.Platform.runLater(() -> {
                                MainController main = Launcher.getMainController();
                                if (main != null) {
                                    main.logToConsole("Handshake de sincronización recibido.");
                                }
                            });

                            broadcastConfigUpdate();
                        }
                    } catch (Exception e) {
                        System.err.println("Error parsing WebSocket message: " + e.getMessage());
                    }
                } else {
                    System.out.println("WS Message: " + msg);
                }
            });
        });

        // Auto-connect to backend WS if we have saved sucursal credentials
        ConfigManager.AppConfig initialConfig = ConfigManager.getConfig();
        // Auto-connect needs both a sucursalId and a token, and the URL comes from
        // getEffectiveBackendUrl.
        if (initialConfig.sucursalId != null && !initialConfig.sucursalId.isBlank()
                && initialConfig.token != null && !initialConfig.token.isBlank()) {
            System.out
                    .println("Auto-connecting to backend WS on startup for sucursal: " + initialConfig.sucursalId);
            connectToBackend(initialConfig.getEffectiveBackendUrl(), initialConfig.token, initialConfig.sucursalId);
        }
    }

    /**
     * Stops the server and clears app so startServer can start a new one. The backend socket and
     * the status client set are left as they are.
     */
    public static void stopServer() {
        if (app != null) {
            app.stop();
            app = null;
        }
    }
}
