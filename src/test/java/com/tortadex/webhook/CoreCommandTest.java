/*
 * Drives the "core" console command through a TestServer that starts the plugin in a temporary
 * folder, sends command lines, and reads back the text they print. Each test covers one area:
 * help, starting and stopping the webhook server, recovering from a bad port, the status URL,
 * reloading the config, the API key, switching languages, asking for the resource pack, and tab
 * completion. Whether the webhook can be reached is checked with HTTP posts that carry the key.
 */
package com.tortadex.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreCommandTest {

    @Test
    void noOrAnUnknownSubcommandShowsTheHelp(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            String help = s.console("core");
            assertTrue(help.startsWith("=== Core Commands ==="), help);
            // The help text is fifteen lines long, and an unknown subcommand prints exactly the
            // same text.
            assertEquals(15, help.lines().count());
            assertEquals(help, s.console("core dance"));
        }
    }

    @Test
    void startStopAndRestartTheWebhookServer(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            // The server is already running right after plugin start, so start only reports that.
            // Once the server is stopped, a post fails with an IOException because nothing is
            // listening any more.
            assertTrue(s.console("core start").contains("The webhook server is already running."));
            assertTrue(s.console("core stop").contains("Webhook server stopped."));
            assertThrows(IOException.class, () -> s.post("{\"action\":\"status\"}", s.key()));
            assertTrue(s.console("core stop").contains("The webhook server is not running."));
            assertTrue(s.console("core start").contains("Webhook server started."));
            assertEquals(200, s.post("{\"action\":\"status\"}", s.key()).statusCode());
            assertTrue(s.console("core restart").contains("Webhook server restarted."));
            assertEquals(200, s.post("{\"action\":\"status\"}", s.key()).statusCode());
        }
    }

    @Test
    void aFailedStartLeavesTheServerStoppedAndItStartsOnceThePortIsMended(@TempDir Path dir) throws Exception {
        // 70000 is above the highest port, 65535, so the bind fails at startup with the JDK's
        // "port out of range" message and the server stays stopped.
        try (TestServer s = new TestServer(dir, Map.of("webhook.port", 70000)).start()) {
            assertTrue(s.output().contains("port out of range"), s.output());
            assertTrue(s.console("core status").contains("Status: Stopped"));
            // With the port still set to 70000, start fails again, and its output includes the
            // not-running notice.
            assertTrue(s.console("core start").contains("The webhook server is not running."));
            // Binding a ServerSocket to port 0 makes the OS hand out a free port. Closing the
            // socket again before start leaves that port free for the plugin to take.
            try (ServerSocket socket = new ServerSocket(0)) {
                s.plugin.getConfig().set("webhook.port", socket.getLocalPort());
            }
            assertTrue(s.console("core start").contains("Webhook server started."));
            assertEquals(200, s.post("{\"action\":\"status\"}", s.key()).statusCode());
        }
    }

    @Test
    void statusShowsTheUrlWithTheSlashThatThePathLacks(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of("webhook.path", "hooks")).start()) {
            int port = s.plugin.getConfig().getInt("webhook.port");
            String status = s.console("core status");
            assertTrue(status.contains("Status: Running") && status.contains("URL: http://0.0.0.0:" + port + "/hooks"), status);
            assertEquals(200, s.http("POST", "http://127.0.0.1:" + port + "/hooks", "{\"action\":\"status\"}", s.key()).statusCode());
        }
    }

    @Test
    void reloadReadsTheConfigAgain(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            // The file is changed on disk rather than through the plugin, so only the reload makes
            // the plugin pick up IT, which its Italian reply confirms.
            YamlConfiguration config = s.savedConfig();
            config.set("core.language", "IT");
            config.save(s.dataFolder.resolve("config.yml").toFile());
            assertTrue(s.console("core reload").contains("Configurazione e lingue ricaricate (lingua: IT)."));
        }
    }

    @Test
    void apikeyShowsTheKeyAndWhetherItIsVerified(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            String unverified = s.console("core apikey");
            // Before any authenticated request, the key is shown as unverified together with the
            // hint to enter it in the panel. One successful post marks it verified, and the hint
            // disappears.
            assertTrue(unverified.contains("Key: " + s.plugin.getAPIManager().getAPIKey()) && unverified.contains("Verified: No"), unverified);
            assertTrue(unverified.contains("Enter this key in the control panel"));
            s.post("{\"action\":\"status\"}", s.key());
            String verified = s.console("core apikey");
            assertTrue(verified.contains("Verified: Yes") && !verified.contains("Enter this key"), verified);
        }
    }

    @Test
    void languageIsShownSwitchedAndSavedOrRefused(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            assertTrue(s.console("core language").contains("Current language: EN"));
            // The lower-case code is accepted and saved upper-case in config.yml, and later
            // replies come in French. An unknown code is refused in French, and FR stays the
            // current language.
            assertTrue(s.console("core language fr").contains("Langue changée en FR."));
            assertEquals("FR", s.savedConfig().getString("core.language"));
            assertTrue(s.console("core language xx").contains("Langue inconnue : xx"));
            assertEquals("FR", s.plugin.getLanguageManager().getCurrentLanguage());
        }
    }

    @Test
    void resourcepackNeedsAPlayerAndAGeneratedPack(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            // The console is refused outright. A joined player gets further and is told that no
            // pack exists yet, since this test never generates one.
            assertTrue(s.console("core resourcepack").contains("Only players can get the resource pack."));
            s.console("join Alice");
            assertTrue(s.console("as Alice core resourcepack").contains("[Alice] The resource pack has not been generated yet."));
        }
    }

    @Test
    void tabCompletesSubcommandsModuleNamesAndLanguageCodes(@TempDir Path dir) throws Exception {
        // The module name offered after "pause" shows that a module is already loaded in this
        // server.
        try (TestServer s = TestServer.verified(dir, Map.of())) {
            // Completions are printed space-separated on one line. A prefix filters them
            // case-insensitively, so "f" gives FR, and an argument after "status" gives an empty
            // line.
            assertEquals("start stop pause restart status reload apikey modules loadmodules resourcepack language help\n", s.console("tab core "));
            assertEquals("language\n", s.console("tab core la"));
            assertEquals("testgame\n", s.console("tab core pause "));
            assertEquals("DE EN ES FR IT\n", s.console("tab core language "));
            assertEquals("FR\n", s.console("tab core language f"));
            assertEquals("\n", s.console("tab core status x"));
        }
    }
}
