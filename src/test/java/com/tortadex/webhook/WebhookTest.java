/*
 * Drives the plug-in's /webhook endpoint over HTTP on a server started in a temporary folder. The
 * tests cover refusals for a missing or wrong key, a wrong method or a bad body, then status, the
 * routing of minigame actions to TestModule, console commands, module downloads and API key
 * handling. Tests that use TestServer.verified start with the module jar in modules/ and one
 * accepted status request already sent. The others start the plug-in without any request.
 */
package com.tortadex.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.tortadex.webhook.core.APIManager;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebhookTest {

    /**
     * Throws if the body is not a JSON object, so a reply that is not JSON fails the test at this
     * point.
     */
    private static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    @Test
    void wrongKeyMethodOrBodyIsRefusedWithAMessage(@TempDir Path dir) throws Exception {
        // Started without the module jar and without any accepted request, so the key begins
        // unverified.
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            // null sends no X-API-Key header at all, while "other-TIKTORY" has the suffix but the
            // wrong key; both must get 401.
            for (String wrongKey : new String[] {null, "other-TIKTORY"}) {
                HttpResponse<String> response = s.post("{\"action\":\"status\"}", wrongKey);
                assertEquals(401, response.statusCode());
                assertFalse(json(response).get("success").getAsBoolean());
            }
            // Refused requests must leave the key unverified.
            assertFalse(s.plugin.getAPIManager().isVerified());
            // The right key with GET is still refused, with 405.
            HttpResponse<String> get = s.http("GET", "http://127.0.0.1:" + s.plugin.getConfig().getInt("webhook.port") + "/webhook", null, s.key());
            assertEquals(405, get.statusCode());
            // Valid JSON that is an array, not an object, gets 400 with a message, and so does
            // malformed JSON.
            HttpResponse<String> notAnObject = s.post("[1, 2]", s.key());
            assertEquals(400, notAnObject.statusCode());
            assertTrue(json(notAnObject).has("message"));
            assertEquals(400, s.post("{not json", s.key()).statusCode());
        }
    }

    @Test
    void statusReportsTheVersionAndTheModulesThatTheFirstValidKeyLoaded(@TempDir Path dir) throws Exception {
        // verified() has already sent one status request with the right key, so the module from
        // modules/ should appear here.
        try (TestServer s = TestServer.verified(dir, Map.of())) {
            JsonObject status = json(s.post("{\"action\":\"status\"}", s.key()));
            assertTrue(status.get("success").getAsBoolean());
            assertEquals("1.0.0", status.get("version").getAsString());
            // TestGame is expected at index 0, with the name, version and enabled flag that
            // TestModule returns.
            JsonObject module = status.getAsJsonArray("modules").get(0).getAsJsonObject();
            assertEquals("TestGame", module.get("name").getAsString());
            assertEquals("2.0.0", module.get("version").getAsString());
            assertTrue(module.get("enabled").getAsBoolean());
        }
    }

    @Test
    void minigameActionsGoToTheModuleAndUnknownOnesAreNamed(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.verified(dir, Map.of())) {
            JsonObject answer = json(s.post("{\"minigame\":\"TestGame\",\"action\":\"create\",\"params\":{\"player\":\"Alice\"}}", s.key()));
            assertEquals("create", answer.get("action").getAsString());
            // Params are logged as Gson prints them, compact with no spaces.
            assertTrue(TestModule.CALLS.contains("create {\"player\":\"Alice\"}"));
            // An unknown minigame name fails, and so does an action that names no minigame and
            // matches no built-in action.
            JsonObject missing = json(s.post("{\"minigame\":\"nosuch\",\"action\":\"create\"}", s.key()));
            assertFalse(missing.get("success").getAsBoolean());
            JsonObject unknown = json(s.post("{\"action\":\"dance\"}", s.key()));
            assertFalse(unknown.get("success").getAsBoolean());
            assertTrue(unknown.get("message").getAsString().contains("dance"));
        }
    }

    @Test
    void commandRunsAsTheConsoleAndSaysWhetherACommandTookIt(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            assertTrue(json(s.post("{\"action\":\"command\",\"params\":{\"command\":\"core status\"}}", s.key())).get("success").getAsBoolean());
            assertTrue(s.output().contains("Status: Running"));
            // No plug-in has the command "nosuch", so the server refuses it and the reply reports
            // failure.
            assertFalse(json(s.post("{\"action\":\"command\",\"params\":{\"command\":\"nosuch\"}}", s.key())).get("success").getAsBoolean());
        }
    }

    @Test
    void downloadModuleSavesAndLoadsTheJarOrFails(@TempDir Path dir) throws Exception {
        // Not started yet: the jar is built, read and removed first, so the module can only arrive
        // through the download.
        try (TestServer s = new TestServer(dir, Map.of())) {
            byte[] jar = Files.readAllBytes(s.moduleJar());
            Files.delete(s.dataFolder.resolve("modules/testgame.jar"));
            HttpServer site = TestServer.site(Map.of("/testgame.jar", jar));
            try {
                s.start();
                String request = "{\"action\":\"download_module\",\"params\":{\"url\":\"%s\",\"name\":\"Test Game\"}}";
                assertTrue(json(s.post(String.format(request, TestServer.url(site, "/testgame.jar")), s.key())).get("success").getAsBoolean());
                // The name "Test Game" is saved as test_game.jar.
                assertTrue(Files.exists(s.dataFolder.resolve("modules/test_game.jar")));
                // The module is listed as "testgame" even though the file is test_game.jar.
                assertTrue(s.plugin.getModuleManager().getLoadedModules().contains("testgame"));
                // The site answers 404 for this path, so the download must fail.
                assertFalse(json(s.post(String.format(request, TestServer.url(site, "/missing.jar")), s.key())).get("success").getAsBoolean());
            } finally {
                site.stop(0);
            }
        }
    }

    @Test
    void apiKeyNeedsTheSuffixAndTheCurrentKeyAndRegeneratingDropsTheVerification(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            APIManager api = s.plugin.getAPIManager();
            String key = api.getAPIKey();
            // The bare key without "-TIKTORY" is refused; the suffixed key is accepted and marks
            // the API as verified.
            assertFalse(api.validateAPIKey(key));
            assertTrue(api.validateAPIKey(s.key()));
            assertTrue(api.isVerified());

            // Regenerating returns a new key, clears verification and makes the old suffixed key
            // invalid.
            assertNotEquals(key, api.regenerateAPIKey());
            assertFalse(api.isVerified());
            assertFalse(api.validateAPIKey(key + "-TIKTORY"));
            // setVerified sets the flag directly, in both directions.
            api.setVerified(true);
            assertTrue(api.isVerified());
            api.setVerified(false);
            assertFalse(api.isVerified());
        }
    }
}
