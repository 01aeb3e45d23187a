/*
 * Tests how modules are loaded and the helpers they use, each on its own TestServer. A module jar
 * is loaded only after an authenticated post has verified the API key, and a jar class that fails
 * to link is skipped. Console start, pause and stop reach the module in the order recorded in
 * TestModule.CALLS. Records keep the best time per lower-cased name, the record scoreboard follows
 * them, and module translations and config defaults survive a reload.
 */
package com.tortadex.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;
import com.tortadex.webhook.core.RecordManager;
import com.tortadex.webhook.core.ScoreboardHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleTest {

    @Test
    void aModuleJarLoadsOnlyAfterVerificationAndGetsItsConfigFile(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of())) {
            // The jar is in place before start. While the key is unverified, neither the module
            // nor its minigames/testgame.yml appears.
            s.moduleJar();
            s.start();
            assertTrue(s.console("core loadmodules").contains("Modules cannot be loaded: the API key is not verified."));
            String modules = s.console("core modules");
            assertTrue(modules.contains("No modules loaded.") && modules.contains("The API key is not verified"), modules);
            assertFalse(Files.exists(s.dataFolder.resolve("minigames/testgame.yml")));

            // The first authenticated post verifies the key. That loads the module and writes its
            // config with enabled true and the minigame name.
            s.post("{\"action\":\"status\"}", s.key());
            assertTrue(s.console("core modules").contains("• TestGame v2.0.0"));
            YamlConfiguration config = YamlConfiguration.loadConfiguration(s.dataFolder.resolve("minigames/testgame.yml").toFile());
            assertTrue(config.getBoolean("enabled", false));
            assertEquals("TestGame", config.getString("minigame"));
        }
    }

    @Test
    void aClassThatCannotBeLinkedIsSkippedAndLoadingAgainUnloadsTheOldModule(@TempDir Path dir) throws Exception {
        // A class that implements an interface which is not in the jar nor on the class path
        Path sources = Files.createDirectories(dir.resolve("sources/addon"));
        // Hook is compiled against Absent, but only Hook.class goes into the module jar, so Hook
        // cannot be linked when it is loaded.
        Files.writeString(sources.resolve("Absent.java"), "package addon; public interface Absent {}");
        Files.writeString(sources.resolve("Hook.java"), "package addon; public class Hook implements Absent {}");
        Path classes = dir.resolve("classes");
        // An exit code of 0 from the system compiler means both sources compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
            sources.resolve("Absent.java").toString(), sources.resolve("Hook.java").toString()));
        try (TestServer s = new TestServer(dir, Map.of())) {
            s.moduleJar(Map.of("addon/Hook.class", Files.readAllBytes(classes.resolve("addon/Hook.class"))));
            s.start();
            s.post("{\"action\":\"status\"}", s.key());
            MinigameModule first = s.plugin.getModuleManager().getModule("testgame");
            assertNotNull(first);

            // Clearing the call log isolates the reload. The only call recorded is unload of the
            // first instance, and afterwards a different instance is registered under testgame.
            TestModule.CALLS.clear();
            s.console("core loadmodules");
            assertEquals(List.of("unload"), TestModule.CALLS);
            assertNotSame(first, s.plugin.getModuleManager().getModule("testgame"));
        }
    }

    @Test
    void startPauseAndStopReachTheModuleAndADisabledOneRefusesStart(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.verified(dir, Map.of())) {
            TestModule.CALLS.clear();
            // With no player online, start is refused before it reaches the module. The first
            // recorded call therefore comes from the second start, which passes the joined
            // player's name as JSON.
            assertTrue(s.console("core start testgame").contains("No players online! Cannot start minigame."));
            s.console("join Alice");
            assertTrue(s.console("core start testgame").contains("Minigame testgame started."));
            assertTrue(s.console("core pause testgame").contains("Minigame testgame paused or resumed."));
            assertTrue(s.console("core stop testgame").contains("Minigame testgame stopped."));
            assertEquals(List.of("create {\"player\":\"Alice\"}", "pauseresume {}", "stop {}"), TestModule.CALLS);

            String unknown = s.console("core start nosuch");
            assertTrue(unknown.contains("Minigame not found: nosuch") && unknown.contains("Loaded minigames: testgame"), unknown);
            // Disabling the module makes start refuse. The call count staying at three shows that
            // neither the unknown name nor the disabled module reached TestModule.
            s.plugin.getModuleManager().getModule("testgame").setEnabled(false);
            assertTrue(s.console("core start testgame").contains("The minigame testgame is disabled."));
            assertEquals(3, TestModule.CALLS.size());
        }
    }

    @Test
    void recordsSetOnTheFirstTimeKeepTheHolderOnATieAndYieldToABetterTime(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            RecordManager records = s.plugin.getRecordManager();
            // A name without a record yields a map in which time and player are present but null,
            // and getBestTime returns -1.
            Map<String, String> none = records.getRecordData("race");
            assertTrue(none.containsKey("time") && none.containsKey("player"));
            assertNull(none.get("time"));
            assertNull(none.get("player"));
            assertEquals(-1, records.getBestTime("race"));

            // Race, race and RACE share one record. A tie at 10 keeps the holder, 65 seconds is
            // worse, and 5 replaces the holder. 5 is shown as 00:05 and saved as race.best_time in
            // records.yml.
            assertTrue(records.checkAndSaveRecord("Race", "Alice", 10));
            assertFalse(records.checkAndSaveRecord("race", "Bob", 10));
            assertEquals("Alice", records.getBestPlayer("RACE"));
            assertFalse(records.checkAndSaveRecord("race", "Bob", 65));
            assertEquals("Alice", records.getBestPlayer("race"));
            assertTrue(records.checkAndSaveRecord("race", "Bob", 5));
            assertEquals(Map.of("time", "00:05", "player", "Bob", "time_seconds", "5"), records.getRecordData("race"));
            assertEquals(5, YamlConfiguration.loadConfiguration(s.dataFolder.resolve("records.yml").toFile()).getInt("race.best_time"));
        }
    }

    @Test
    void theRecordBoardShowsTheRecordOrItsAbsenceAndIsUpdated(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            s.console("join Alice");
            Player alice = s.server.getPlayerExact("Alice");
            ScoreboardHelper helper = s.plugin.getScoreboardHelper();
            Scoreboard board = helper.createScoreboardWithRecord(alice, "Race");
            // board prints the sidebar lines from top to bottom, and the third line states that no
            // record exists yet. After a record is saved, updateScoreboardRecord rewrites these
            // lines into the time and its holder, and building the board again adds a trailing
            // blank line.
            assertEquals(List.of("\uEFFF", " ", "No record yet", " "), s.console("board Alice").lines().toList());

            s.plugin.getRecordManager().checkAndSaveRecord("Race", "Bob", 7);
            helper.updateScoreboardRecord(board, "Race");
            assertEquals(List.of("\uEFFF", " ", "Record: 00:07", "by Bob"), s.console("board Alice").lines().toList());
            helper.createScoreboardWithRecord(alice, "Race");
            assertEquals(List.of("\uEFFF", " ", "Record: 00:07", "by Bob", " "), s.console("board Alice").lines().toList());
        }
    }

    @Test
    void moduleTranslationsAndConfigDefaultsSurviveAReload(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            LanguageManager language = s.plugin.getLanguageManager();
            // Translations are given only for EN and DE. After the switch to ES, the lookup
            // returns the DE text.
            language.addMinigameTranslations("TestGame", Map.of("EN", Map.of("hello", "Hi {player}"), "DE", Map.of("hello", "Hallo {player}")));
            Path moduleConfig = s.dataFolder.resolve("minigames/testgame.yml");
            Files.createDirectories(moduleConfig.getParent());
            Files.writeString(moduleConfig, "enabled: true\n");
            // The default enabled false does not override the enabled true already in the file,
            // while the missing rounds key is added with value 3.
            s.plugin.getModuleManager().addModuleConfigDefaults("TestGame", Map.of("rounds", 3, "enabled", false));

            s.console("core reload");
            assertEquals("Hi Ann", language.getMessage("minigames.testgame.hello", Map.of("player", "Ann")));
            s.console("core language ES");
            assertEquals("Hallo Ann", language.getMessage("minigames.testgame.hello", Map.of("player", "Ann")));
            YamlConfiguration config = YamlConfiguration.loadConfiguration(moduleConfig.toFile());
            assertEquals(3, config.getInt("rounds"));
            assertTrue(config.getBoolean("enabled", false));
        }
    }
}
