package dev.torrivan.w.kernel.studio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.function.Function;

import org.bukkit.command.CommandSender;

/**
 * Serves the {@link StudioBridge} over HTTP on the loopback address only. Every request must carry
 * {@code Authorization: Bearer <token>}, the random token made when this server is, and shown only
 * to the operator who started it.
 *
 * <ul>
 *   <li>{@code GET /snapshot}: the snapshot, as the export writes it.</li>
 *   <li>{@code POST /preview} with a patch: the plan, nothing written.</li>
 *   <li>{@code POST /apply} with a patch: the result, with its rollback id.</li>
 *   <li>{@code POST /rollback} with {@code {"id": "..."}}: the errors, empty on success.</li>
 * </ul>
 */
public final class StudioHttpServer {

    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

    private final StudioBridge bridge;
    /** Who changes made over HTTP are journalled as: the sender who started the server. */
    private final CommandSender actor;
    private final Runnable reload;
    private final int port;
    private final String token = newToken();
    private HttpServer server;

    public StudioHttpServer(StudioBridge bridge, CommandSender actor, Runnable reload, int port) {
        this.bridge = bridge;
        this.actor = actor;
        this.reload = reload;
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/snapshot", "GET", body -> bridge.buildSnapshot().join());
        route("/preview", "POST", body -> JSON.toJsonTree(bridge.previewPatch(body)));
        route("/apply", "POST", body -> JSON.toJsonTree(bridge.applyPatch(body, actor, reload)));
        route("/rollback", "POST", body -> {
            JsonObject out = new JsonObject();
            out.add("errors", JSON.toJsonTree(bridge.rollback(
                    JsonParser.parseString(body).getAsJsonObject().get("id").getAsString(), actor, reload)));
            return out;
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String token() {
        return token;
    }

    private void route(String path, String method, Function<String, JsonElement> handler) {
        server.createContext(path, exchange -> {
            try (exchange) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                // Compared in constant time, so the answer's timing tells nothing of the token.
                if (auth == null || !MessageDigest.isEqual(auth.getBytes(StandardCharsets.UTF_8),
                        ("Bearer " + token).getBytes(StandardCharsets.UTF_8))) {
                    send(exchange, 401, error("missing or wrong token"));
                } else if (!exchange.getRequestMethod().equals(method) || !exchange.getRequestURI().getPath().equals(path)) {
                    send(exchange, 404, error("use " + method + " " + path));
                } else {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    JsonElement out;
                    try {
                        out = handler.apply(body);
                    } catch (RuntimeException e) {
                        send(exchange, 400, error(String.valueOf(e.getMessage())));
                        return;
                    }
                    send(exchange, 200, out);
                }
            }
        });
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = JSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
