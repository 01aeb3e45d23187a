package com.tortadex.webhook.core;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.google.gson.JsonObject;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Interface für alle Minigame-Module
 * Module müssen dieses Interface implementieren, um in TIKTORY verfügbar zu sein
 */
public interface MinigameModule {
    
    /**
     * Wird beim Laden des Moduls aufgerufen
     * @param plugin Die Hauptplugin-Instanz
     * @param config Die Modul-spezifische Konfiguration
     * @param languageManager Der Language Manager für Übersetzungen
     * @return true wenn erfolgreich geladen
     */
    boolean onLoad(MinecraftWebhookPlugin plugin, FileConfiguration config, LanguageManager languageManager);
    
    /**
     * Wird beim Entladen des Moduls aufgerufen
     */
    void onUnload();
    
    /**
     * Verarbeitet einen Webhook-Request vom TIKTORY Panel
     * @param action Die Aktion (z.B. "start", "stop", "status")
     * @param params Die Parameter der Aktion
     * @return JSON-Response
     */
    JsonObject handleWebhook(String action, JsonObject params);
    
    /**
     * Gibt den Namen des Minigames zurück
     * @return Der Minigame-Name (z.B. "BedWars")
     */
    String getName();
    
    /**
     * Gibt die Version des Moduls zurück
     * @return Die Version (z.B. "1.0.0")
     */
    String getVersion();
    
    /**
     * Prüft ob das Modul aktiviert ist
     * @return true wenn aktiviert
     */
    boolean isEnabled();
    
    /**
     * Aktiviert oder deaktiviert das Modul
     * @param enabled true zum Aktivieren
     */
    void setEnabled(boolean enabled);
    
    /**
     * Optional: URL für Auto-Update
     * @return Update-URL oder null
     */
    default String getUpdateUrl() {
        return null;
    }
    
    /**
     * Optional: Display-Name für TIKTORY
     * @return Display-Name oder null
     */
    default String getDisplayName() {
        return null;
    }
}
