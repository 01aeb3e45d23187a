package com.tortadex.webhook.core;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.resourcepack.ResourcePackManager;

import java.util.Map;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Helper-Klasse zum Erstellen und Aktualisieren von Scoreboards mit Rekorden
 */
public class ScoreboardHelper {
    
    private final MinecraftWebhookPlugin plugin;
    private final LanguageManager languageManager;
    private final RecordManager recordManager;
    private final ResourcePackManager resourcePackManager;
    
    public ScoreboardHelper(MinecraftWebhookPlugin plugin) {
        this.plugin = plugin;
        this.languageManager = plugin.getLanguageManager();
        this.recordManager = plugin.getRecordManager();
        this.resourcePackManager = plugin.getResourcePackManager();
    }
    
    /**
     * Erstellt ein Scoreboard mit Rekord-Anzeige für einen Spieler
     * 
     * @param player Der Spieler
     * @param minigameName Name des Minigames (für Rekorde)
     * @return Das erstellte Scoreboard oder null bei Fehler
     */
    public Scoreboard createScoreboardWithRecord(Player player, String minigameName) {
        if (player == null || !player.isOnline()) {
            return null;
        }
        
        try {
            ScoreboardManager manager = plugin.getServer().getScoreboardManager();
            if (manager == null) {
                return null;
            }
            
            Scoreboard scoreboard = manager.getNewScoreboard();
            // Without a resource pack manager the title falls back to '?' instead of the pack's
            // logo glyph.
            char logoUnicode = resourcePackManager != null ? resourcePackManager.getLogoUnicode() : '?';
            String logoChar = String.valueOf(logoUnicode);
            
            // The objective name comes from the lowercased minigame name; a scoreboard is new each
            // call, so the name never clashes here.
            Objective objective = scoreboard.registerNewObjective(
                    minigameName.toLowerCase() + "_scoreboard",
                    "dummy",
                    logoChar
            );
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            objective.setDisplayName(logoChar);
            
            // Rekord-Daten laden
            Map<String, String> recordData = recordManager.getRecordData(minigameName);
            String recordTime = recordData.get("time");
            String recordPlayer = recordData.get("player");
            
            // Scoreboard-Inhalt erstellen
            int lineNumber = 15; // Start bei 15 (oberste Zeile)
            
            // Leere Zeile nach Headline
            addScoreboardLine(scoreboard, objective, "", lineNumber--);
            
            // Rekord-Text mit Platzhalter ersetzen
            if (recordTime != null && recordPlayer != null) {
                String recordTemplate = languageManager.getMessage("core.records.scoreboard_record");
                // Ersetze {time} mit dem eigentlichen Wert (verwende String.replace statt String.format)
                String recordText = recordTemplate.replace("{time}", recordTime != null ? recordTime : "00:00");
                // Entferne alle nicht ersetzten Platzhalter (z.B. {_player})
                recordText = recordText.replaceAll("\\{[^}]*\\}", "").replace("{", "").replace("}", "");
                addScoreboardLine(scoreboard, objective, ChatColor.GOLD + recordText, lineNumber--);
                
                // Spielername mit Platzhalter ersetzen
                String playerTemplate = languageManager.getMessage("core.records.scoreboard_player");
                // Ersetze {player} mit dem eigentlichen Wert (verwende String.replace statt String.format)
                String playerText = playerTemplate.replace("{player}", recordPlayer != null ? recordPlayer : "");
                // Entferne alle nicht ersetzten Platzhalter
                playerText = playerText.replaceAll("\\{[^}]*\\}", "").replace("{", "").replace("}", "");
                addScoreboardLine(scoreboard, objective, ChatColor.GRAY + playerText, lineNumber--);
            } else {
                String noRecord = languageManager.getMessage("core.records.no_record");
                addScoreboardLine(scoreboard, objective, ChatColor.GRAY + noRecord, lineNumber--);
            }
            
            // Leere Zeile am Ende
            addScoreboardLine(scoreboard, objective, "", lineNumber--);
            
            // The board is only shown to the player after every line is in place.
            player.setScoreboard(scoreboard);
            return scoreboard;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to create scoreboard: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Aktualisiert das Rekord-Teil eines existierenden Scoreboards
     * 
     * @param scoreboard Das Scoreboard
     * @param minigameName Name des Minigames
     */
    public void updateScoreboardRecord(Scoreboard scoreboard, String minigameName) {
        if (scoreboard == null) {
            return;
        }
        
        try {
            Objective objective = scoreboard.getObjective(DisplaySlot.SIDEBAR);
            if (objective == null) {
                return;
            }
            
            // Rekord-Daten neu laden
            Map<String, String> recordData = recordManager.getRecordData(minigameName);
            String recordTime = recordData.get("time");
            String recordPlayer = recordData.get("player");
            
            // Alte Record-Zeilen entfernen (Zeilen 13-15)
            for (int i = 13; i <= 15; i++) {
                String entry = getScoreboardEntry(scoreboard, i);
                if (entry != null) {
                    // Entries are per-score color codes reused below, so resetting them before
                    // re-adding avoids stale scores.
                    scoreboard.resetScores(entry);
                }
            }
            
            // Neue Record-Zeilen hinzufügen
            int lineNumber = 15;
            addScoreboardLine(scoreboard, objective, "", lineNumber--);
            
            if (recordTime != null && recordPlayer != null) {
                String recordTemplate = languageManager.getMessage("core.records.scoreboard_record");
                // Ersetze {time} mit dem eigentlichen Wert (verwende String.replace statt String.format)
                String recordText = recordTemplate.replace("{time}", recordTime != null ? recordTime : "00:00");
                // Entferne alle nicht ersetzten Platzhalter
                recordText = recordText.replaceAll("\\{[^}]*\\}", "").replace("{", "").replace("}", "");
                addScoreboardLine(scoreboard, objective, ChatColor.GOLD + recordText, lineNumber--);
                
                // Spielername mit Platzhalter ersetzen
                String playerTemplate = languageManager.getMessage("core.records.scoreboard_player");
                // Ersetze {player} mit dem eigentlichen Wert (verwende String.replace statt String.format)
                String playerText = playerTemplate.replace("{player}", recordPlayer != null ? recordPlayer : "");
                // Entferne alle nicht ersetzten Platzhalter
                playerText = playerText.replaceAll("\\{[^}]*\\}", "").replace("{", "").replace("}", "");
                addScoreboardLine(scoreboard, objective, ChatColor.GRAY + playerText, lineNumber--);
            } else {
                String noRecord = languageManager.getMessage("core.records.no_record");
                addScoreboardLine(scoreboard, objective, ChatColor.GRAY + noRecord, lineNumber--);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to update scoreboard: " + e.getMessage());
        }
    }
    
    /**
     * Fügt eine Zeile zum Scoreboard hinzu
     */
    private void addScoreboardLine(Scoreboard scoreboard, Objective objective, String text, int score) {
        if (text == null || text.isEmpty()) {
            // A single space keeps the line visible, since an empty entry text would leave the
            // team prefix blank.
            text = " "; // Leerzeichen für leere Zeilen
        }
        
        // Eindeutiger Eintrag für jede Zeile
        String entry = getEntryForScore(score);
        
        // Team erstellen/aktualisieren für komplexe Scoreboards
        Team team = scoreboard.getTeam("line_" + score);
        if (team == null) {
            team = scoreboard.registerNewTeam("line_" + score);
        }
        
        if (!team.hasEntry(entry)) {
            team.addEntry(entry);
        }
        
        // Prefix und Suffix setzen (max 16 Zeichen pro Team-Member)
        if (text.length() <= 16) {
            team.setPrefix(text);
            team.setSuffix("");
        } else {
            String prefix = text.substring(0, 16);
            team.setPrefix(prefix);
            String suffix = text.substring(16);
            if (suffix.length() > 16) {
                suffix = suffix.substring(0, 16);
            }
            // Farbcode am Anfang des Suffix, falls Prefix mit Farbcode endet
            String lastColor = "";
            // If the prefix contains a color code, it is repeated at the start of the suffix so
            // the color carries across the split; e.g. "§6Rekord..." puts "§6" before the suffix.
            int lastColorIndex = prefix.lastIndexOf('\u00A7');
            if (lastColorIndex >= 0 && lastColorIndex < prefix.length() - 1) {
                lastColor = prefix.substring(lastColorIndex, Math.min(lastColorIndex + 2, prefix.length()));
            }
            team.setSuffix(lastColor + suffix);
        }
        
        objective.getScore(entry).setScore(score);
    }
    
    /**
     * Erstellt einen eindeutigen Eintrag für eine Score-Zeile
     */
    private String getEntryForScore(int score) {
        // Verwende verschiedene Farbcodes als Einträge
        ChatColor[] colors = ChatColor.values();
        // The modulo keeps the index within the color table; scores 13 to 15 each get a distinct
        // color.
        int colorIndex = score % colors.length;
        return colors[colorIndex].toString() + ChatColor.RESET.toString();
    }
    
    /**
     * Findet den Scoreboard-Eintrag für eine bestimmte Score-Nummer
     */
    private String getScoreboardEntry(Scoreboard scoreboard, int score) {
        Objective objective = scoreboard.getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            return null;
        }
        
        // Returns the first entry with a matching score, which can come from any objective's
        // entries.
        for (String entry : scoreboard.getEntries()) {
            if (objective.getScore(entry).getScore() == score) {
                return entry;
            }
        }
        
        return null;
    }
}
