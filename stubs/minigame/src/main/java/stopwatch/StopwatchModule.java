/*
 * Stand-in minigame module (stubs/minigame): "Stopwatch", written against MinigameModule the way
 * a third party writes a module. `create` starts a timed run for an online player and shows the
 * record board, `pauseresume` pauses or resumes the clock, `stop` saves the time as a record and
 * tells the player, `status` reports the run.
 */
package stopwatch;

import com.google.gson.JsonObject;
import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;

import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

public class StopwatchModule implements MinigameModule {

    private static final String NAME = "Stopwatch";

    private MinecraftWebhookPlugin plugin;
    private LanguageManager languageManager;
    private boolean enabled;
    private boolean showScoreboard;
    private Player player;
    private Scoreboard scoreboard;
    /** Milliseconds counted before the last pause, and when the clock last started. */
    private long elapsed;
    private long runningSince;
    private boolean paused;

    @Override
    public boolean onLoad(MinecraftWebhookPlugin plugin, FileConfiguration config, LanguageManager languageManager) {
        this.plugin = plugin;
        this.languageManager = languageManager;
        enabled = config.getBoolean("enabled", true);
        showScoreboard = config.getBoolean("show_scoreboard", true);
        languageManager.addMinigameTranslations(NAME, Map.of(
            "EN", Map.of("started", "Stopwatch started for {player}.", "time", "Your time: {time}",
                "new_record", "New record!", "not_online", "Player not online: {player}",
                "no_run", "No stopwatch is running.", "unknown_action", "Unknown action: {action}"),
            "DE", Map.of("started", "Stoppuhr für {player} gestartet.", "time", "Deine Zeit: {time}",
                "new_record", "Neuer Rekord!", "not_online", "Spieler nicht online: {player}",
                "no_run", "Keine Stoppuhr läuft.", "unknown_action", "Unbekannte Aktion: {action}")));
        plugin.getModuleManager().addModuleConfigDefaults(NAME, Map.of("show_scoreboard", true));
        return true;
    }

    @Override
    public void onUnload() {
        player = null;
    }

    @Override
    public JsonObject handleWebhook(String action, JsonObject params) {
        JsonObject result = new JsonObject();
        switch (action) {
            case "create" -> {
                String name = params.has("player") ? params.get("player").getAsString() : "";
                Player target = plugin.getServer().getPlayerExact(name);
                if (target == null) {
                    return failure(message("not_online", "player", name));
                }
                player = target;
                elapsed = 0;
                paused = false;
                runningSince = System.currentTimeMillis();
                if (showScoreboard) {
                    scoreboard = plugin.getScoreboardHelper().createScoreboardWithRecord(player, NAME);
                }
                player.sendMessage(message("started", "player", name));
            }
            case "pauseresume" -> {
                if (player == null) {
                    return failure(message("no_run", "", ""));
                }
                if (paused) {
                    runningSince = System.currentTimeMillis();
                } else {
                    elapsed += System.currentTimeMillis() - runningSince;
                }
                paused = !paused;
                result.addProperty("paused", paused);
            }
            case "stop" -> {
                if (player == null) {
                    return failure(message("no_run", "", ""));
                }
                long seconds = seconds();
                boolean record = plugin.getRecordManager().checkAndSaveRecord(NAME, player.getName(), seconds);
                String time = plugin.getRecordManager().formatTimePublic(seconds);
                player.sendMessage(message("time", "time", time) + (record ? " " + message("new_record", "", "") : ""));
                plugin.getScoreboardHelper().updateScoreboardRecord(scoreboard, NAME);
                result.addProperty("seconds", seconds);
                result.addProperty("record", record);
                player = null;
            }
            case "status" -> {
                result.addProperty("running", player != null);
                if (player != null) {
                    result.addProperty("player", player.getName());
                    result.addProperty("paused", paused);
                    result.addProperty("seconds", seconds());
                }
            }
            default -> {
                return failure(message("unknown_action", "action", action));
            }
        }
        result.addProperty("success", true);
        return result;
    }

    private long seconds() {
        return (elapsed + (paused ? 0 : System.currentTimeMillis() - runningSince)) / 1000;
    }

    private String message(String key, String placeholder, String value) {
        return languageManager.getMessage("minigames.stopwatch." + key, Map.of(placeholder, value));
    }

    private JsonObject failure(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("success", false);
        result.addProperty("message", message);
        return result;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
