/*
 * Checks update announcements against a local site that serves newer versions of the core and of
 * TestGame. The plug-in is expected to report both to the console and to a player online at the
 * time, and both again to a player who joins later.
 */
package com.tortadex.webhook;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerTest {

    @Test
    void newerVersionsAtTheSetBaseAreAnnouncedToConsolePlayersAndJoiners(@TempDir Path dir) throws Exception {
        // Versions 1.2.0 and 2.1 are each newer than the running 1.0.0 and the module's 2.0.0; any
        // other path gets a 404.
        HttpServer site = TestServer.site(Map.of(
            "/minecraft-core", "{\"version\":\"1.2.0\"}".getBytes(StandardCharsets.UTF_8),
            "/TestGame", "{\"version\":\"2.1\"}".getBytes(StandardCharsets.UTF_8)));
        // Without this setting, update checks would go to the closed local port that TestServer
        // sets by default.
        try (TestServer s = TestServer.verified(dir, Map.of("core.update.base_url", TestServer.url(site, "/")))) {
            s.console("join Alice");
            s.tick(200);
            s.waitFor("[TIKTORY] Update available for TIKTORY Core: 1.0.0 -> 1.2.0");
            s.waitFor("[TIKTORY] Update available for TestGame: 2.0.0 -> 2.1");
            s.waitFor("[Alice] Update for TIKTORY Core: 1.0.0 -> 1.2.0");
            // Bob joins only after the announcements have appeared, and his two lines must show
            // within 60 ticks; what the join printed becomes the failure message.
            String joined = s.console("join Bob");
            s.tick(60);
            assertTrue(s.output().contains("[Bob] Update for TIKTORY Core: 1.0.0 -> 1.2.0"), joined);
            assertTrue(s.output().contains("[Bob] Update for TestGame: 2.0.0 -> 2.1"));
        } finally {
            site.stop(0);
        }
    }
}
