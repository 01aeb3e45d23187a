package com.tortadex.webhook.core;

import com.tortadex.webhook.MinecraftWebhookPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Verwaltet Bestzeiten (Records) für Minigames
 */
public class RecordManager {
    
    private final MinecraftWebhookPlugin plugin;
    private final LanguageManager languageManager;
    private final File recordsFile;
    private FileConfiguration recordsConfig;
    
    public RecordManager(MinecraftWebhookPlugin plugin, LanguageManager languageManager) {
        this.plugin = plugin;
        this.languageManager = languageManager;
        this.recordsFile = new File(plugin.getDataFolder(), "records.yml");
        loadRecords();
    }
    
    /**
     * Lädt die Records-Datei
     */
    private void loadRecords() {
        if (!recordsFile.exists()) {
            try {
                recordsFile.getParentFile().mkdirs();
                recordsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create records.yml: " + e.getMessage());
            }
        }
        
        // Called even if creating the file failed; loading then yields an empty configuration, so
        // every lookup falls back to its default.
        recordsConfig = YamlConfiguration.loadConfiguration(recordsFile);
    }
    
    /**
     * Speichert die Records-Datei
     */
    private void saveRecords() {
        try {
            recordsConfig.save(recordsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save records.yml: " + e.getMessage());
        }
    }
    
    /**
     * Prüft ob eine neue Bestzeit erreicht wurde und speichert sie
     * 
     * @param minigameName Name des Minigames
     * @param playerName Name des Spielers
     * @param timeInSeconds Zeit in Sekunden
     * @return true wenn neuer Record, false wenn nicht
     */
    public boolean checkAndSaveRecord(String minigameName, String playerName, long timeInSeconds) {
        // Keys are lowercased, so "Parkour" and "parkour" share one record; the name must not be
        // null.
        String key = minigameName.toLowerCase() + ".best_time";
        // Long.MAX_VALUE stands for "no record yet", so the first finished run always sets the
        // record; an equal time does not replace the holder.
        long currentRecord = recordsConfig.getLong(key, Long.MAX_VALUE);
        
        if (timeInSeconds < currentRecord) {
            // The three keys are written together, and only on a strictly better time, so
            // best_player and best_time_formatted always describe the same run.
            recordsConfig.set(key, timeInSeconds);
            recordsConfig.set(minigameName.toLowerCase() + ".best_player", playerName);
            recordsConfig.set(minigameName.toLowerCase() + ".best_time_formatted", formatTime(timeInSeconds));
            // The file is saved on every new record, so a crash afterwards loses nothing; a failed
            // save is only logged and the record stays in memory.
            saveRecords();
            return true;
        }
        
        return false;
    }
    
    /**
     * Holt die beste Zeit für ein Minigame
     * 
     * @param minigameName Name des Minigames
     * @return Beste Zeit in Sekunden oder -1 wenn kein Record vorhanden
     */
    public long getBestTime(String minigameName) {
        String key = minigameName.toLowerCase() + ".best_time";
        long time = recordsConfig.getLong(key, -1);
        // A stored Long.MAX_VALUE is also reported as -1, so callers see one "no record" value.
        return time == Long.MAX_VALUE ? -1 : time;
    }
    
    /**
     * Holt den Namen des Spielers mit der besten Zeit
     * 
     * @param minigameName Name des Minigames
     * @return Name des Spielers oder null
     */
    public String getBestPlayer(String minigameName) {
        return recordsConfig.getString(minigameName.toLowerCase() + ".best_player", null);
    }
    
    /**
     * Holt die formatierte beste Zeit
     * 
     * @param minigameName Name des Minigames
     * @return Formatierte Zeit oder null
     */
    public String getFormattedBestTime(String minigameName) {
        long time = getBestTime(minigameName);
        if (time == -1) {
            return null;
        }
        // The stored formatted text wins; formatTime is only the fallback if that key is missing.
        return recordsConfig.getString(minigameName.toLowerCase() + ".best_time_formatted", formatTime(time));
    }
    
    /**
     * Formatiert Sekunden in MM:SS Format
     */
    private String formatTime(long seconds) {
        // Minutes are not capped at 59: 3725 seconds gives "62:05", not hours.
        long minutes = seconds / 60;
        long secs = seconds % 60;
        return String.format("%02d:%02d", minutes, secs);
    }
    
    /**
     * Formatiert Sekunden in MM:SS Format (public für andere Klassen)
     */
    public String formatTimePublic(long seconds) {
        return formatTime(seconds);
    }
    
    /**
     * Holt Record-Daten für Platzhalter
     * 
     * @param minigameName Name des Minigames
     * @return Map mit Record-Daten
     */
    public Map<String, String> getRecordData(String minigameName) {
        Map<String, String> data = new HashMap<>();
        
        long bestTime = getBestTime(minigameName);
        String bestPlayer = getBestPlayer(minigameName);
        
        // A time without a player counts as no record, and the map then holds nulls under all
        // three keys rather than omitting them.
        if (bestTime != -1 && bestPlayer != null) {
            data.put("time", formatTime(bestTime));
            data.put("player", bestPlayer);
            data.put("time_seconds", String.valueOf(bestTime));
        } else {
            data.put("time", null);
            data.put("player", null);
            data.put("time_seconds", null);
        }
        
        return data;
    }
}
