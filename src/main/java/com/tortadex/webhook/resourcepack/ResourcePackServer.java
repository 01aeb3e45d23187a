/*
 * Serves one resource pack zip through a small built-in HTTP server so that clients can download
 * it from a URL. start checks that the file exists, binds the first free port from 8809 upward
 * within ten tries, registers the download handler and builds the public URL through getServerIp;
 * stop shuts the server down. The running flag and port carry state between these calls, and the
 * handler reads the file from disk on each request, so replacing the file changes what later
 * downloads receive.
 */
package com.tortadex.webhook.resourcepack;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Map;

/**
 * ResourcePackServer - Serves Resource Pack zip file
 */
public class ResourcePackServer {
    
    private static final String VERSION = "1.0.0";
    /**
     * First port tried; start moves up to nine ports above it.
     */
    private static final int DEFAULT_PORT = 8809;
    
    private MinecraftWebhookPlugin plugin;
    private HttpServer httpServer;
    /**
     * Set to the port that was actually bound, so a start after stop begins its search from there.
     */
    private int port;
    private File resourcePackFile;
    /**
     * null until start succeeds; stop does not clear it.
     */
    private String serverUrl;
    /**
     * Set only after httpServer.start returned, and reset only by a stop that succeeded.
     */
    private boolean running = false;
    
    public ResourcePackServer(MinecraftWebhookPlugin plugin, File resourcePackFile) {
        this.plugin = plugin;
        this.resourcePackFile = resourcePackFile;
        this.port = DEFAULT_PORT;
    }
    
    /**
     * Startet den HTTP Server
     */
    public boolean start() {
        // A second start while running keeps the existing server and URL.
        if (running) {
            return true;
        }
        
        // A missing file aborts before any port is bound.
        if (!resourcePackFile.exists()) {
            LanguageManager langMgr = plugin.getLanguageManager();
            if (langMgr != null) {
                plugin.getLogger().warning(langMgr.getMessage("core.resourcepack.server_file_not_found"));
            } else {
                plugin.getLogger().warning("[ResourcePack] Resource Pack file not found: " + resourcePackFile.getAbsolutePath());
            }
            return false;
        }
        
        try {
            int attempts = 0;
            while (attempts < 10) {
                try {
                    // Example: with 8809 and 8810 taken, attempts reaches 2 and the server binds
                    // 8811; the tenth failure, on 8818, returns false.
                    int currentPort = this.port + attempts;
                    InetSocketAddress address = new InetSocketAddress("0.0.0.0", currentPort);
                    // The wildcard address binds every local interface, and backlog 0 leaves the
                    // queue length to the system default.
                    this.httpServer = HttpServer.create(address, 0);
                    // port is overwritten only after a bind succeeded, so failed tries keep the
                    // search base.
                    this.port = currentPort;
                    break;
                } catch (IOException e) {
                    attempts++;
                    if (attempts >= 10) {
                        LanguageManager langMgr = plugin.getLanguageManager();
                        if (langMgr != null) {
                            plugin.getLogger().severe(langMgr.getMessage("core.resourcepack.server_no_free_port"));
                        } else {
                            plugin.getLogger().severe("[ResourcePack] Could not find free port!");
                        }
                        return false;
                    }
                }
            }
            
            // Handler für Resource Pack Download
            httpServer.createContext("/gifts-resourcepack.zip", new ResourcePackHandler());
            // No executor was set, so HttpServer handles requests on its own dispatching thread,
            // one at a time.
            httpServer.start();
            running = true;
            
            // Server-URL generieren (IP wird automatisch ermittelt)
            String serverIp = getServerIp();
            // The URL has to be reachable by clients, so it uses the configured address or a
            // detected LAN or outbound address rather than the bind address.
            serverUrl = "http://" + serverIp + ":" + port + "/gifts-resourcepack.zip";
            
            return true;
        } catch (Exception e) {
            LanguageManager langMgr = plugin.getLanguageManager();
            if (langMgr != null) {
                // Map.of rejects null values, hence String.valueOf for an exception that has no
                // message.
                Map<String, String> errorReplacements = Map.of("error", String.valueOf(e.getMessage()));
                plugin.getLogger().severe(langMgr.getMessage("core.resourcepack.server_start_error", errorReplacements));
            } else {
                plugin.getLogger().severe("[ResourcePack] Error starting server: " + e.getMessage());
            }
            // The stack trace goes to standard error in addition to the log message.
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Stoppt den HTTP Server
     */
    public void stop() {
        // Does nothing if the server was never started, was already stopped, or start failed.
        if (!running || httpServer == null) {
            return;
        }
        
        try {
            // A delay of 0 closes the listener and ends open exchanges without waiting for them.
            httpServer.stop(0);
            // If stop throws, running stays true, so a later stop tries again and start returns
            // true without binding anew.
            running = false;
        } catch (Exception e) {
            LanguageManager langMgr = plugin.getLanguageManager();
            if (langMgr != null) {
                Map<String, String> errorReplacements = Map.of("error", String.valueOf(e.getMessage()));
                plugin.getLogger().warning(langMgr.getMessage("core.resourcepack.server_stop_error", errorReplacements));
            } else {
                plugin.getLogger().warning("[ResourcePack] Error stopping server: " + e.getMessage());
            }
        }
    }
    
    /**
     * Gibt die Server-URL zurück
     */
    public String getServerUrl() {
        // null until the first successful start.
        return serverUrl;
    }
    
    /**
     * Prüft ob Server läuft
     */
    public boolean isRunning() {
        return running;
    }
    
    /**
     * Ermittelt die Server-IP-Adresse
     */
    private String getServerIp() {
        // After the configured value comes the local address of an outbound connection, then the
        // first matching interface address, then localhost; an exception outside the inner socket
        // block also yields localhost.
        try {
            // A configured address is used as it is, before any detection
            String configuredIp = plugin.getConfig().getString("core.resourcepack.server_ip", "");
            if (!configuredIp.isEmpty()) {
                return configuredIp;
            }
            
            // Erste Methode: Verbindung zu externem Server um eigene IP zu ermitteln
            try (Socket socket = new Socket()) {
                // The TCP connect, with a 1000 ms timeout, fixes which local address the system
                // routes outbound traffic through; no data is sent.
                socket.connect(new InetSocketAddress("8.8.8.8", 80), 1000);
                String ip = socket.getLocalAddress().getHostAddress();
                // A loopback result is discarded so the interface scan can look for a LAN address.
                if (ip != null && !ip.equals("127.0.0.1")) {
                    return ip;
                }
            } catch (Exception e) {
                // Ignoriere und versuche andere Methode
            }
            
            // Zweite Methode: Alle Netzwerk-Interfaces durchsuchen
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                // Interfaces that are down or loopback are skipped; the first qualifying address
                // wins, in the order the system lists them.
                if (iface.isLoopback() || !iface.isUp()) {
                    continue;
                }
                
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    // Only IPv4 addresses qualify, so an IPv6 address, which would need brackets
                    // in the URL, is never used.
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        String ip = addr.getHostAddress();
                        // Link-Local-Adressen (169.254.x.x) überspringen
                        if (!ip.startsWith("169.254.")) {
                            return ip;
                        }
                    }
                }
            }
            
            // Fallback: localhost
            return "localhost";
        } catch (Exception e) {
            // Bei Fehler: localhost zurückgeben
            return "localhost";
        }
    }
    
    /**
     * HTTP Handler für Resource Pack Download
     */
    private class ResourcePackHandler implements HttpHandler {
        /**
         * Handles every request under the registered context; HttpServer matches contexts by path
         * prefix, so longer paths starting with the same text arrive here too.
         */
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                // CORS Headers setzen
                exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
                // The CORS headers are set before any method check so every response, errors
                // included, carries them.
                exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, OPTIONS");
                exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
                
                if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
                    // A length of -1 tells HttpServer there is no body, so the preflight answer is
                    // headers only.
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                    return;
                }
                
                // Any method other than GET or OPTIONS, such as HEAD or POST, gets 405.
                if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    sendError(exchange, 405, "Method not allowed");
                    return;
                }
                
                // Checked on each request, since the file can be removed after start.
                if (!resourcePackFile.exists()) {
                    sendError(exchange, 404, "Resource Pack not found");
                    return;
                }
                
                // Datei binär als ZIP senden
                byte[] fileData = Files.readAllBytes(resourcePackFile.toPath());
                
                // Wichtig: Korrekter Content-Type für Resource Pack
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=gifts-resourcepack.zip");
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(fileData.length));
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                
                // The whole file is held in memory, so its byte count is known before the headers
                // go out and the response is sent with a fixed length rather than chunked.
                exchange.sendResponseHeaders(200, fileData.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(fileData);
                    os.flush();
                }
            } catch (Exception e) {
                LanguageManager langMgr = plugin.getLanguageManager();
                if (langMgr != null) {
                    Map<String, String> errorReplacements = Map.of("error", String.valueOf(e.getMessage()));
                    plugin.getLogger().warning(langMgr.getMessage("core.resourcepack.server_send_error", errorReplacements));
                } else {
                    plugin.getLogger().warning("[ResourcePack] Error sending Resource Pack: " + e.getMessage());
                }
                sendError(exchange, 500, "Internal server error");
            }
        }
        
        /**
         * Sends message as the body with the given status; closing the body stream completes the
         * exchange.
         */
        private void sendError(HttpExchange exchange, int statusCode, String message) throws IOException {
            // getBytes uses the platform default charset, and the messages passed here are plain
            // ASCII.
            byte[] response = message.getBytes();
            exchange.sendResponseHeaders(statusCode, response.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(response);
            }
        }
    }
}
