/*
 * Checks what starting the plugin leaves behind. It writes five language files and a non-empty API
 * key that is both saved and printed. The SEND_COMMAND_FEEDBACK rule is switched off within 20
 * ticks. The webhook answers until the plugin is disabled, and it moves to another port when the
 * configured one is taken.
 */
package com.tortadex.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @Test
    void startWritesFilesServesTheWebhookAndStopsItOnDisable(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            for (String language : List.of("DE", "EN", "ES", "FR", "IT")) {
                assertTrue(Files.exists(s.dataFolder.resolve("languages/lang_" + language + ".yml")));
            }
            String key = s.savedConfig().getString("api.key");
            assertFalse(key.isEmpty());
            assertTrue(s.output().contains("Key: " + key));

            World world = s.server.getWorlds().get(0);
            // The rule is still on right after start and is off only after 20 ticks, so it is
            // changed later than start itself.
            assertTrue(world.getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK));
            s.tick(20);
            assertFalse(world.getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK));

            assertEquals(200, s.post("{\"action\":\"status\"}", s.key()).statusCode());
            s.server.getPluginManager().disablePlugin(s.plugin);
            assertThrows(IOException.class, () -> s.post("{\"action\":\"status\"}", s.key()));
        }
    }

    @Test
    void takenPortMovesTheWebhookToTheNextFreeOneAndSavesIt(@TempDir Path dir) throws Exception {
        try (ServerSocket taken = new ServerSocket(8808);
             TestServer s = new TestServer(dir, Map.of("webhook.port", 8808)).start()) {
            // Because port 8808 is held open, the bind fails there. The plugin logs the conflict
            // and saves the port it moved to, which lies between 8809 and 8888.
            int port = s.savedConfig().getInt("webhook.port");
            assertTrue(port > 8808 && port <= 8888, "port " + port);
            assertTrue(s.output().contains("Port 8808 is in use."));
            assertEquals(200, s.post("{\"action\":\"status\"}", s.key()).statusCode());
        }
    }
}
