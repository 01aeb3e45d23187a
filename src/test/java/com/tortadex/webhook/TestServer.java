package com.tortadex.webhook;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The plug-in from target/classes on the stand-in server, in a folder of the test's own. Every
 * outside address points at this machine: the gift API and the update server at a closed local
 * port unless a test names its own, the pack's address at 127.0.0.1.
 */
final class TestServer implements AutoCloseable {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    final Path folder;
    final Path dataFolder;
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    Server server;
    MinecraftWebhookPlugin plugin;

    TestServer(Path folder, Map<String, Object> settings) throws Exception {
        this.folder = folder;
        this.dataFolder = folder.resolve("plugins/MinecraftWebhook");
        YamlConfiguration config = new YamlConfiguration();
        try (ServerSocket socket = new ServerSocket(0)) {
            config.set("webhook.port", socket.getLocalPort());
        }
        config.set("core.resourcepack.auto_generate", false);
        config.set("core.resourcepack.api_url", "http://127.0.0.1:1/gifts");
        config.set("core.resourcepack.server_ip", "127.0.0.1");
        config.set("core.update.base_url", "http://127.0.0.1:1/");
        settings.forEach(config::set);
        config.save(dataFolder.resolve("config.yml").toFile());
        // A cached logo, so that building a pack downloads none
        Files.copy(Path.of("src/main/resources/Logo.png"), dataFolder.resolve("Logo.png"));
    }

    TestServer start() throws Exception {
        server = new Server(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        File classes = new File(MinecraftWebhookPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        plugin = (MinecraftWebhookPlugin) server.getPluginManager().loadPlugin(classes);
        return this;
    }

    /** Started with the tests' module jar in modules/ and verified by a first webhook request. */
    static TestServer verified(Path folder, Map<String, Object> settings) throws Exception {
        TestServer s = new TestServer(folder, settings);
        s.moduleJar();
        s.start();
        s.post("{\"action\":\"status\"}", s.key());
        return s;
    }

    /** config.yml as the plug-in saved it. */
    YamlConfiguration savedConfig() {
        return YamlConfiguration.loadConfiguration(dataFolder.resolve("config.yml").toFile());
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Runs a console line and returns what it printed. */
    String console(String line) {
        int start = output().length();
        server.console(line);
        return output().substring(start);
    }

    void tick(int ticks) {
        server.tick(ticks);
    }

    /** Ticks until the output holds the text, for at most 20 seconds. */
    void waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 2000 && !output().contains(text); i++) {
            tick(1);
            Thread.sleep(10);
        }
        assertTrue(output().contains(text), "no \"" + text + "\" in:\n" + output());
    }

    String key() {
        return plugin.getAPIManager().getAPIKey() + "-TIKTORY";
    }

    HttpResponse<String> post(String body, String key) throws Exception {
        return http("POST", "http://127.0.0.1:" + plugin.getConfig().getInt("webhook.port") + "/webhook", body, key);
    }

    /** Sends a request while the main thread ticks, since the webhook answers from it. */
    HttpResponse<String> http(String method, String url, String body, String key) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (key != null) {
            request.header("X-API-Key", key);
        }
        CompletableFuture<HttpResponse<String>> response = CLIENT.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
        while (!response.isDone()) {
            tick(1);
            Thread.sleep(5);
        }
        try {
            return response.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Packs the tests' own module class into a jar in modules/. */
    Path moduleJar() throws Exception {
        return moduleJar(Map.of());
    }

    /** The same, with the given class files ahead of the module class. */
    Path moduleJar(Map<String, byte[]> first) throws Exception {
        Path jar = dataFolder.resolve("modules/testgame.jar");
        Files.createDirectories(jar.getParent());
        String entry = TestModule.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             InputStream in = TestModule.class.getClassLoader().getResourceAsStream(entry)) {
            for (Map.Entry<String, byte[]> file : first.entrySet()) {
                out.putNextEntry(new JarEntry(file.getKey()));
                out.write(file.getValue());
            }
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        return jar;
    }

    /** A local web site that serves the given paths. */
    static HttpServer site(Map<String, byte[]> files) throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        site.start();
        return site;
    }

    static String url(HttpServer site, String path) {
        return "http://127.0.0.1:" + site.getAddress().getPort() + path;
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
    }
}
