/*
 * Serves a single HTTP endpoint with the JDK's built-in server. The constructor fixes host, port
 * and a path that starts with "/". start() binds the socket and registers the handler, and stop()
 * shuts down both the server and its thread pool; before start() has run, stop() does nothing.
 * Each request is checked in order: first the POST method, then the X-API-Key header through the
 * plugin's API manager, then a body that must be a JSON object, and only then does ActionHandler
 * run it. Every error answer is a JSON object with success false and a message.
 */
package com.tortadex.webhook.server;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.handlers.ActionHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WebhookServer - Receives the control panel's requests and answers them as JSON
 */
public class WebhookServer {
    
    private final MinecraftWebhookPlugin plugin;
    private final ActionHandler actionHandler;
    private final String host;
    private final int port;
    private final String path;
    /**
     * Stays null until start() has created a server, and stop() checks exactly that.
     */
    private HttpServer httpServer;
    
    public WebhookServer(MinecraftWebhookPlugin plugin, ActionHandler actionHandler, String host, int port, String path) {
        this.plugin = plugin;
        this.actionHandler = actionHandler;
        this.host = host;
        this.port = port;
        // Example: "hooks" becomes "/hooks" while "/hooks" is kept as it is, and start() registers
        // the context under this normalised form.
        this.path = path.startsWith("/") ? path : "/" + path;
    }
    
    /**
     * Startet den HTTP Server; a port that is taken throws a BindException
     */
    public void start() throws IOException {
        // A backlog of 0 lets the JDK use its system default queue length.
        httpServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        httpServer.createContext(path, new WebhookHandler());
        // Requests wait for the server's main thread, so each runs on a thread of its own and
        // stop() never waits for one of them.
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.start();
    }
    
    /**
     * Stoppt den HTTP Server
     */
    public void stop() {
        if (httpServer != null) {
            // A delay of 0 closes the listener without waiting for exchanges in progress. Shutting
            // the executor down afterwards lets tasks that are already running finish but accepts
            // no new ones.
            httpServer.stop(0);
            ((ExecutorService) httpServer.getExecutor()).shutdown();
        }
    }
    
    /**
     * Gibt den Pfad mit führendem "/" zurück
     */
    public String getPath() {
        return path;
    }
    
    /**
     * HTTP Handler: POST with the API key in X-API-Key and a JSON object as body
     */
    private class WebhookHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                // Any other method, GET included, gets 405 before the key is even looked at.
                if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    sendError(exchange, 405, "Method not allowed");
                    return;
                }
                
                // The key is checked before the body is read, so a request that fails here never
                // reaches JSON parsing or the main thread.
                if (!plugin.getAPIManager().validateAPIKey(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
                    sendError(exchange, 401, "Invalid API key");
                    return;
                }
                
                JsonElement body;
                try {
                    // The body is decoded as UTF-8, and malformed JSON is caught and then treated
                    // like a missing body.
                    body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (JsonParseException e) {
                    body = null;
                }
                // Arrays, primitives and JSON null are rejected as well. Gson parses an empty body
                // to JsonNull, so an empty body also gets 400.
                if (body == null || !body.isJsonObject()) {
                    sendError(exchange, 400, "Body must be a JSON object");
                    return;
                }
                
                // Whatever handleAction returns is sent with status 200, including an answer whose
                // success is false.
                sendJson(exchange, 200, actionHandler.handleAction(body.getAsJsonObject()));
            } catch (Exception e) {
                // Any exception ends here, including one rethrown from the main-thread task, and
                // it is answered with a generic 500 message.
                plugin.getLogger().warning("[Webhook] Error handling request: " + e);
                sendError(exchange, 500, "Internal server error");
            }
        }
        
        private void sendError(HttpExchange exchange, int statusCode, String message) throws IOException {
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("message", message);
            sendJson(exchange, statusCode, error);
        }
        
        private void sendJson(HttpExchange exchange, int statusCode, JsonObject json) throws IOException {
            // The length given to sendResponseHeaders is the byte count of the UTF-8 encoding. For
            // example, "ü" counts as 2 bytes, so a non-ASCII body is not cut short.
            byte[] response = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(statusCode, response.length);
            // Closing the response stream is what completes the exchange.
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(response);
            }
        }
    }
}
