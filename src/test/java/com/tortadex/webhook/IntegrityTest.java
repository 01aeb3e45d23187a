/*
 * Exercises the plug-in's security checks by advancing a TestServer's clock through whole check
 * intervals. The checks are triggered by a module jar changed after start, by a stored core
 * checksum from another version, and by a debugging indicator in the system properties. The string
 * encoding helpers are also checked to decode their own output and to leave non-base64 text alone.
 */
package com.tortadex.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortadex.webhook.core.SecurityManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The integrity checks that the plug-in starts, run by the server every 6000 ticks. */
class IntegrityTest {

    /**
     * Advancing the clock by this many ticks reaches the next scheduled run of the checks.
     */
    private static final int CHECK_INTERVAL = 6000;

    @Test
    void aChangedModuleJarFailsTheCheck(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of())) {
            // The jar is written before start so that its checksum is recorded. Appending a single
            // byte afterwards is enough to make the next check report it as modified.
            Path jar = s.moduleJar();
            s.start();
            s.tick(CHECK_INTERVAL);
            assertFalse(s.output().contains("[SEVERE]"));
            Files.write(jar, new byte[] {1}, StandardOpenOption.APPEND);
            s.tick(CHECK_INTERVAL);
            assertTrue(s.output().contains("[SEVERE] [MinecraftWebhook] [Security] Modul testgame.jar wurde modifiziert!"));
        }
    }

    @Test
    void aCoreChecksumOfAnotherVersionIsRenewedAndThenPasses(@TempDir Path dir) throws Exception {
        // A checksum stored under version 0.9 is replaced with a fresh one, and the version is
        // saved as 1.0.0. Two further intervals then pass without any SEVERE line.
        try (TestServer s = new TestServer(dir, Map.of("security.checksums.core", "stale", "security.version", "0.9")).start()) {
            s.tick(CHECK_INTERVAL);
            YamlConfiguration config = s.savedConfig();
            assertEquals("1.0.0", config.getString("security.version"));
            assertNotEquals("stale", config.getString("security.checksums.core"));
            s.tick(2 * CHECK_INTERVAL);
            assertFalse(s.output().contains("[SEVERE]"));
        }
    }

    @Test
    void aDebuggingIndicatorFailsTheCheckAndDisablesThePlugin(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            // Setting java.compiler trips the check. The finally block clears the property so that
            // other tests running in the same JVM are not disabled.
            System.setProperty("java.compiler", "debugger");
            s.tick(CHECK_INTERVAL + 1);
            assertTrue(s.output().contains("[Security] Debugging erkannt!"));
            assertTrue(s.output().contains("Plugin disabled."));
            assertFalse(s.plugin.isWebhookServerRunning());
        } finally {
            System.clearProperty("java.compiler");
        }
    }

    @Test
    void encodedStringsDecodeBackAndTextThatIsNotBase64StaysAsItIs() {
        assertEquals("Grüße", SecurityManager.decodeString(SecurityManager.encodeString("Grüße")));
        // Text that is not valid base64 is returned unchanged instead of making decodeString fail.
        assertEquals("not base64!", SecurityManager.decodeString("not base64!"));
    }
}
