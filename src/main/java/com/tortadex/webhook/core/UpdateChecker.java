/*
 * Looks for newer releases of the core plugin and of each loaded minigame module by fetching a
 * JSON document per key from an update server and comparing its version field with the installed
 * version. checkForUpdates fills updateUrls and pluginNames for every key, lower-cased, and then
 * calls checkPluginUpdate, which sends the HTTP request off the calling thread and handles the
 * answer in a chained callback. A newer version is logged, sent to the console and to every online
 * player once per key and version, and recorded in availableUpdates, which the getters read.
 * startPeriodicChecks repeats checkForUpdates on a scheduler timer until stopPeriodicChecks
 * cancels it.
 */
package com.tortadex.webhook.core;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Update-Checker für Plugins and Mini-Spiel-Module
 *
 * Prüft automatisch auf Updates über einen Update-Server.
 */
public class UpdateChecker {
    
    private final JavaPlugin corePlugin;
    private final Gson gson = new Gson();
    /**
     * Concurrent maps, since checkPluginUpdate reads updateUrls and its callback reads pluginNames
     * off the main thread.
     */
    private final Map<String, String> updateUrls = new ConcurrentHashMap<>();
    private final Map<String, String> pluginNames = new ConcurrentHashMap<>();
    /**
     * Holds pluginKey:version strings that were already announced; it lives only in memory, so
     * each version is announced again once the instance is recreated.
     */
    private final Set<String> notifiedUpdates = ConcurrentHashMap.newKeySet();
    /**
     * Maps a lower-cased key to the newest version announced for it.
     */
    private final Map<String, String> availableUpdates = new ConcurrentHashMap<>();
    /**
     * null while no periodic check is scheduled.
     */
    private BukkitRunnable periodicCheckTask;
    
    /**
     * Registers only the core key; module keys are added by the first checkForUpdates.
     */
    public UpdateChecker(JavaPlugin corePlugin) {
        this.corePlugin = corePlugin;
        this.languageManager = corePlugin instanceof MinecraftWebhookPlugin ? 
            ((MinecraftWebhookPlugin) corePlugin).getLanguageManager() : null;
        
        // Read once here, so a later change to core.update.base_url does not affect the URLs this
        // instance builds.
        this.baseUrl = corePlugin.getConfig().getString("core.update.base_url", "https://updates.plugin-vendor.example/minecraft-plugins/");
        
        // Standard Update-URLs initialisieren
        updateUrls.put("core", baseUrl + "minecraft-core");
        // The core key's display name is set only here, while modules get theirs again on every
        // checkForUpdates.
        pluginNames.put("core", "TIKTORY Core");
    }
    
    /**
     * null when the plugin is not a MinecraftWebhookPlugin, which selects the built-in message
     * texts below.
     */
    private final LanguageManager languageManager;
    
    /**
     * Where the update server is asked: the core at baseUrl + "minecraft-core", a module without
     * its own URL at baseUrl + its name (core.update.base_url).
     */
    private final String baseUrl;
    
    /**
     * Prüft auf Updates für alle Plugins and Module
     */
    public void checkForUpdates() {
        // Core-Plugin prüfen
        checkPluginUpdate("core", corePlugin.getDescription().getVersion());
        
        // Alle geladenen Module prüfen
        if (corePlugin instanceof MinecraftWebhookPlugin) {
            MinecraftWebhookPlugin plugin = (MinecraftWebhookPlugin) corePlugin;
            ModuleManager moduleManager = plugin.getModuleManager();
            
            if (moduleManager != null) {
                // getLoadedModules is read again on every run, so a module loaded after an earlier
                // run is checked from the next run on.
                for (String moduleKey : moduleManager.getLoadedModules()) {
                    MinigameModule module = moduleManager.getModule(moduleKey);
                    if (module != null) {
                        String currentVersion = module.getVersion();
                        String moduleName = module.getName();
                        String displayName = module.getDisplayName();
                        // Keys are stored lower-cased, which is why getUpdateVersion and
                        // getPluginDisplayName lower-case their argument; the display name falls
                        // back to getName when it is null or empty.
                        pluginNames.put(moduleKey.toLowerCase(), displayName != null && !displayName.isEmpty() ? displayName : moduleName);
                        
                        // Update-URL aus Modul holen oder Standard verwenden
                        String updateUrl = module.getUpdateUrl();
                        if (updateUrl == null || updateUrl.isEmpty()) {
                            // A module without its own update URL falls back to the base URL
                            // plus the module's raw name, which is not lower-cased.
                            updateUrl = baseUrl + moduleName;
                        }
                        // The URL is stored again on every run, so a changed getUpdateUrl is used
                        // at the next check.
                        updateUrls.put(moduleKey.toLowerCase(), updateUrl);
                        
                        // The installed version is passed along as the module reports it;
                        // isNewerVersion compares it with the server's version later.
                        checkPluginUpdate(moduleKey.toLowerCase(), currentVersion);
                    }
                }
            }
        }
    }
    
    /**
     * Prüft ein einzelnes Plugin/Modul auf Updates
     */
    private void checkPluginUpdate(String pluginKey, String currentVersion) {
        // Returns without any request for a key that is absent from updateUrls.
        String updateUrl = updateUrls.get(pluginKey);
        if (updateUrl == null) {
            return; // Keine Update-URL konfiguriert
        }
        
        // supplyAsync without an executor runs the blocking request on the default async pool, so
        // the caller is not held up; the stage yields the parsed JSON or null on any failure.
        CompletableFuture.supplyAsync(() -> {
            try {
                URL url = new URL(updateUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // A silent server costs about five seconds to connect plus up to five per stalled
                // read before the exception path gives up.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("User-Agent", "TIKTORY-UpdateChecker/1.0");
                
                int responseCode = connection.getResponseCode();
                // Only status 200 is parsed; any other code logs a warning and yields null.
                if (responseCode == 200) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream())
                    )) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without separators, which leaves the JSON unchanged
                            // in meaning since line breaks there are only whitespace.
                            response.append(line);
                        }
                    }
                    
                    // A body that is not a JSON object makes fromJson throw, which the catch below
                    // turns into null.
                    return gson.fromJson(response.toString(), JsonObject.class);
                } else {
                    corePlugin.getLogger().log(Level.WARNING, 
                        "Failed to check for updates for " + pluginKey + ": HTTP " + responseCode);
                    return null;
                }
            } catch (Exception e) {
                // Network errors and malformed JSON are logged only at FINE, unlike the WARNING
                // used for a non-200 status.
                corePlugin.getLogger().log(Level.FINE, 
                    "Could not check for updates for " + pluginKey + ": " + e.getMessage());
                return null;
            }
        }).thenAccept(json -> {
            // null stands for any failed fetch, so neither notifiedUpdates nor availableUpdates
            // changes.
            if (json == null) {
                return;
            }
            
            try {
                // A missing version field makes get return null and this call throw, which lands
                // in the WARNING catch at the end.
                String latestVersion = json.get("version").getAsString();
                // Falls back to the key itself when no display name was recorded.
                String pluginName = pluginNames.getOrDefault(pluginKey, pluginKey);
                
                // Versionen vergleichen (Semantic Versioning)
                if (isNewerVersion(latestVersion, currentVersion)) {
                    // Example: key core with latest 2.1.0 gives core:2.1.0; a later check that
                    // finds 2.1.0 again stays silent, while 2.2.0 forms a new key and is
                    // announced.
                    String updateKey = pluginKey + ":" + latestVersion;
                    if (!notifiedUpdates.contains(updateKey)) {
                        // url and notes are optional in the response; a missing one gets
                        // placeholder text, and both appear only in the log block.
                        String downloadUrl = json.has("url") ? json.get("url").getAsString() : "N/A";
                        String notes = json.has("notes") ? json.get("notes").getAsString() : "No release notes available";
                        
                        corePlugin.getLogger().info("=================================");
                        corePlugin.getLogger().info("  UPDATE AVAILABLE!");
                        corePlugin.getLogger().info("  Plugin: " + pluginName);
                        corePlugin.getLogger().info("  Current Version: " + currentVersion);
                        corePlugin.getLogger().info("  Latest Version: " + latestVersion);
                        corePlugin.getLogger().info("  Download: " + downloadUrl);
                        corePlugin.getLogger().info("  Notes: " + notes);
                        corePlugin.getLogger().info("=================================");
                        
                        // In Konsole senden
                        String consoleMessage;
                        // With a LanguageManager both texts come from core.update.console and
                        // core.update.chat with {plugin}, {current} and {latest} filled in; the
                        // built-in English console text and German chat text are used only without
                        // one.
                        if (languageManager != null) {
                            Map<String, String> replacements = new HashMap<>();
                            replacements.put("{plugin}", pluginName);
                            replacements.put("{current}", currentVersion);
                            replacements.put("{latest}", latestVersion);
                            consoleMessage = ChatColor.GOLD + "[TIKTORY] " + languageManager.getMessage("core.update.console", replacements);
                        } else {
                            consoleMessage = ChatColor.GOLD + "[TIKTORY] " + ChatColor.YELLOW + 
                                "Update available for " + pluginName + "! " +
                                "Current: " + ChatColor.RED + currentVersion + " " + ChatColor.YELLOW + "→ " +
                                "Latest: " + ChatColor.GREEN + latestVersion;
                        }
                        corePlugin.getServer().getConsoleSender().sendMessage(consoleMessage);
                        
                        String chatMessage;
                        if (languageManager != null) {
                            Map<String, String> replacements = new HashMap<>();
                            replacements.put("{plugin}", pluginName);
                            replacements.put("{current}", currentVersion);
                            replacements.put("{latest}", latestVersion);
                            chatMessage = languageManager.getMessage("core.update.chat", replacements);
                        } else {
                            chatMessage = ChatColor.GOLD + "[TIKTORY] " + ChatColor.YELLOW + 
                                "Update verfügbar für " + ChatColor.AQUA + pluginName + ChatColor.YELLOW + "! " +
                                "Aktuell: " + ChatColor.RED + currentVersion + " " + ChatColor.YELLOW + "→ " +
                                "Neu: " + ChatColor.GREEN + latestVersion;
                        }
                        
                        // An alle Online-Spieler senden
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            // Only players online at this moment see the chat line; players
                            // joining later get nothing from this class.
                            player.sendMessage(chatMessage);
                        }
                        
                        // The key is marked only after all messages went out, so an exception
                        // while messaging leaves it unmarked and the next check announces again.
                        notifiedUpdates.add(updateKey);
                        // availableUpdates is written only in this first-notice branch; a repeated
                        // check of the same version leaves the entry as it is.
                        availableUpdates.put(pluginKey, latestVersion);
                    }
                } else {
                    corePlugin.getLogger().log(Level.FINE, 
                        pluginName + " is up to date (Version: " + currentVersion + ")");
                    // Removing the entry once the installed version is equal or newer clears an
                    // update that was recorded before an upgrade.
                    availableUpdates.remove(pluginKey);
                }
            } catch (Exception e) {
                // Catches failures inside the callback, such as a missing or non-string version
                // field.
                corePlugin.getLogger().log(Level.WARNING, 
                    "Error parsing update information for " + pluginKey + ": " + e.getMessage());
            }
        });
    }
    
    /**
     * Vergleicht zwei Versionen (Semantic Versioning)
     */
    private boolean isNewerVersion(String version1, String version2) {
        try {
            // Compares numerically by segment, with missing segments counted as 0: "1.2" against
            // "1.2.0" is false, "1.10" against "1.9" is true. A segment counts by its leading
            // digits, so "1.10-beta" against "1.9" is true as well.
            String[] v1Parts = version1.split("\\.");
            String[] v2Parts = version2.split("\\.");
            
            // The loop runs over the longer segment list so an extra trailing segment decides:
            // 1.2.1 against 1.2 reaches i = 2 with 1 against 0 and returns true.
            int maxLength = Math.max(v1Parts.length, v2Parts.length);
            for (int i = 0; i < maxLength; i++) {
                // A segment with no leading digit, such as beta or an empty segment, becomes an
                // empty string and parseInt throws, so the whole comparison goes to the string
                // fallback, where for example beta against alpha counts as newer.
                int v1Part = i < v1Parts.length ? Integer.parseInt(v1Parts[i].replaceFirst("\\D.*", "")) : 0;
                int v2Part = i < v2Parts.length ? Integer.parseInt(v2Parts[i].replaceFirst("\\D.*", "")) : 0;
                
                if (v1Part > v2Part) {
                    return true;
                }
                if (v1Part < v2Part) {
                    return false;
                }
            }
            return false; // Gleiche Version
        } catch (NumberFormatException e) {
            // Fallback: String-Vergleich
            return version1.compareTo(version2) > 0;
        }
    }
    
    /**
     * Startet den periodischen Update-Check
     * Prüft alle 10 Minuten (12000 Ticks) auf neue Updates
     */
    public void startPeriodicChecks() {
        // Cancelling the earlier task first keeps a second call from leaving two timers running.
        if (periodicCheckTask != null) {
            periodicCheckTask.cancel();
        }
        
        // runTaskTimer runs this on the server main thread, so checkForUpdates reads the module
        // manager there while each HTTP request goes to supplyAsync; the first run comes only
        // after a full 12000-tick delay.
        periodicCheckTask = new BukkitRunnable() {
            @Override
            public void run() {
                checkForUpdates();
            }
        };
        
        // Alle 10 Minuten (12000 Ticks) prüfen
        periodicCheckTask.runTaskTimer(corePlugin, 12000L, 12000L);
        corePlugin.getLogger().info("[UpdateChecker] Periodic update checks started (every 10 minutes)");
    }
    
    /**
     * Stoppt den periodischen Update-Check
     */
    public void stopPeriodicChecks() {
        if (periodicCheckTask != null) {
            periodicCheckTask.cancel();
            // Clearing the field lets a later stop return at once and a later start skip the
            // cancel.
            periodicCheckTask = null;
        }
    }
    
    /**
     * Gibt alle verfügbaren Updates zurück
     */
    public Map<String, String> getAvailableUpdates() {
        // Returns a copy, so callers cannot change the stored map and later checks do not alter a
        // map already handed out.
        return new HashMap<>(availableUpdates);
    }
    
    /**
     * Prüft ob Updates verfügbar sind
     */
    public boolean hasAvailableUpdates() {
        // True while at least one key has an announced version that has not since been found
        // current.
        return !availableUpdates.isEmpty();
    }
    
    /**
     * Gibt die verfügbare Version für ein Plugin zurück
     */
    public String getUpdateVersion(String pluginKey) {
        // Returns null when no update is recorded for the key.
        return availableUpdates.get(pluginKey.toLowerCase());
    }
    
    /**
     * Gibt den Display-Namen eines Plugins zurück
     */
    public String getPluginDisplayName(String pluginKey) {
        // An unknown key is returned as passed, in its original case.
        return pluginNames.getOrDefault(pluginKey.toLowerCase(), pluginKey);
    }
}
