/*
 * Stand-in for the POS backend, which can't be had here. It serves only what AudreyPrint calls:
 * the PDFs of sales, comandas and pre-cuentas (made with PDFBox from the request), the print
 * WebSocket /ws/print on which it pushes jobs to the connected agents, and the latest agent
 * version. POST /stub/print-jobs is its own route: it sends a job, as it is, to the agents of the
 * job's sucursalId, as the real backend does when a sale is made.
 * Start: BackendStub <port> <token> <version> [download url]
 */
package backend;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;
import io.javalin.websocket.WsContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class BackendStub {
    private final String token;
    private final String version;
    private final String downloadUrl;
    private final Map<String, Set<WsContext>> agents = new ConcurrentHashMap<>();
    /** Every PDF request served, agent connection and agent message, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Javalin app;

    public BackendStub(int port, String token, String version, String downloadUrl) {
        this.token = token;
        this.version = version;
        this.downloadUrl = downloadUrl;
        // The agents' links stay open while idle, as on the real backend.
        app = Javalin.create(config -> config.jetty.modifyWebSocketServletFactory(
                factory -> factory.setIdleTimeout(Duration.ofDays(1))));
        app.get("/api/v1/billing/{sucursalId}/ventas/{ventaId}/comprobante",
                ctx -> pdf(ctx, "Venta", ctx.pathParam("ventaId")));
        app.get("/api/v1/restaurant/{sucursalId}/comandas/{comandaId}/comprobante",
                ctx -> pdf(ctx, "Comanda", ctx.pathParam("comandaId")));
        app.get("/api/v1/restaurant/{sucursalId}/comandas/{comandaId}/pre-cuenta",
                ctx -> pdf(ctx, "Pre-cuenta", ctx.pathParam("comandaId")));
        app.get("/api/v1/print-agent/latest",
                ctx -> ctx.json(Map.of("version", this.version, "url", this.downloadUrl)));
        app.post("/stub/print-jobs", ctx -> {
            String sucursalId = new ObjectMapper().readTree(ctx.body()).path("sucursalId").asText();
            int sent = 0;
            for (WsContext agent : agents.getOrDefault(sucursalId, Set.of())) {
                if (agent.session.isOpen()) {
                    agent.send(ctx.body());
                    sent++;
                }
            }
            ctx.json(Map.of("sent", sent));
        });
        app.ws("/ws/print", ws -> {
            ws.onConnect(ctx -> {
                if (!this.token.equals(ctx.queryParam("token"))) {
                    ctx.closeSession(1008, "token inválido");
                    return;
                }
                agents.computeIfAbsent(ctx.queryParam("sucursalId"), k -> ConcurrentHashMap.newKeySet()).add(ctx);
                record("agente conectado: sucursal " + ctx.queryParam("sucursalId"));
            });
            ws.onMessage(ctx -> record("agente " + ctx.queryParam("sucursalId") + ": " + ctx.message()));
            ws.onClose(ctx -> agents.getOrDefault(ctx.queryParam("sucursalId"), Set.of()).remove(ctx));
        });
        app.start("localhost", port);
    }

    public int port() {
        return app.port();
    }

    public void stop() {
        app.stop();
    }

    private void record(String line) {
        System.out.println("[backend stub] " + line);
        log.add(line);
    }

    private void pdf(Context ctx, String kind, String id) throws IOException {
        if (!("Bearer " + token).equals(ctx.header("Authorization"))) {
            ctx.status(HttpStatus.UNAUTHORIZED);
            return;
        }
        List<String> lines = new ArrayList<>(List.of(kind + " " + id, "Sucursal " + ctx.pathParam("sucursalId")));
        if (ctx.queryParam("itemIds") != null) {
            lines.add("Items " + ctx.queryParam("itemIds"));
        }
        if (ctx.queryParam("subCuenta") != null) {
            lines.add("Sub-cuenta " + ctx.queryParam("subCuenta"));
        }
        record("GET " + ctx.path() + (ctx.queryString() != null ? "?" + ctx.queryString() : ""));
        ctx.contentType("application/pdf").result(ticket(lines));
    }

    /** A one-page ticket PDF with one line of text for each entry. */
    public static byte[] ticket(List<String> lines) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(new PDRectangle(226, 300));
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                text.newLineAtOffset(15, 270);
                for (String line : lines) {
                    text.showText(line);
                    text.newLineAtOffset(0, -16);
                }
                text.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(args[0]);
        String url = args.length > 3 ? args[3] : "http://localhost:" + port + "/descargas/AudreyPrint-" + args[2] + ".exe";
        new BackendStub(port, args[1], args[2], url);
    }
}
