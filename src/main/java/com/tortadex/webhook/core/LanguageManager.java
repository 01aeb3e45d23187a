package com.tortadex.webhook.core;

import com.tortadex.webhook.MinecraftWebhookPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Verwaltet mehrsprachige Unterstützung für das Plugin
 */
public class LanguageManager {
    
    private final MinecraftWebhookPlugin plugin;
    private final Map<String, FileConfiguration> languages = new HashMap<>();
    private String currentLanguage = "EN";
    
    public LanguageManager(MinecraftWebhookPlugin plugin) {
        this.plugin = plugin;
        loadLanguages();
    }
    
    /**
     * Lädt alle verfügbaren Sprachdateien
     */
    private void loadLanguages() {
        String[] supportedLanguages = {"DE", "EN", "ES", "FR", "IT"};
        
        for (String lang : supportedLanguages) {
            // Lade die Datei aus dem languages/ Ordner im Plugin-Datenordner
            File langFile = new File(plugin.getDataFolder(), "languages/lang_" + lang + ".yml");
            
            // Stelle sicher, dass der Ordner existiert
            if (!langFile.getParentFile().exists()) {
                langFile.getParentFile().mkdirs();
            }
            
            // Falls die Datei nicht existiert, kopiere sie aus dem Resources-Ordner
            if (!langFile.exists()) {
                plugin.saveResource("languages/lang_" + lang + ".yml", false);
            }
            
            // Lade die Datei aus dem Plugin-Datenordner
            FileConfiguration config = YamlConfiguration.loadConfiguration(langFile);
            
            // Lade auch die Standard-Werte aus dem Resources-Ordner als Fallback
            InputStream defaultStream = plugin.getResource("languages/lang_" + lang + ".yml");
            if (defaultStream != null) {
                YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8)
                );
                
                // Merge: Fehlende Werte aus Default-Datei in die lokale Datei übernehmen
                boolean configChanged = false;
                for (String key : defaultConfig.getKeys(true)) {
                    if (!config.contains(key)) {
                        config.set(key, defaultConfig.get(key));
                        configChanged = true;
                    }
                }
                
                // Speichere die aktualisierte Datei wenn sich etwas geändert hat
                if (configChanged) {
                    try {
                        config.save(langFile);
                        plugin.getLogger().info("[Language] Added missing translation keys to lang_" + lang + ".yml");
                    } catch (Exception e) {
                        plugin.getLogger().warning("[Language] Failed to save updated language file for " + lang + ": " + e.getMessage());
                    }
                }
                
                config.setDefaults(defaultConfig);
            }
            
            languages.put(lang, config);
        }
        
        // Sprache aus Config laden, mit Fallback auf EN
        String configLang = plugin.getConfig().getString("core.language", "EN").toUpperCase();
        if (languages.containsKey(configLang)) {
            currentLanguage = configLang;
        } else {
            currentLanguage = "EN";
        }
    }
    
    /**
     * Holt eine Übersetzung für den aktuellen Sprachstand
     * @param key Der Übersetzungsschlüssel (z.B. "welcome.message")
     * @return Die übersetzte Nachricht
     */
    public String getMessage(String key) {
        return getMessage(key, currentLanguage);
    }
    
    /**
     * Holt eine Übersetzung für eine bestimmte Sprache
     * @param key Der Übersetzungsschlüssel
     * @param language Der Sprachcode (DE, EN, ES, FR, IT)
     * @return Die übersetzte Nachricht
     */
    public String getMessage(String key, String language) {
        String lang = language.toUpperCase();
        if (!languages.containsKey(lang)) {
            lang = "EN";
        }
        
        FileConfiguration config = languages.get(lang);
        String message = config.getString(key);
        
        // Fallback auf Englisch, wenn Übersetzung fehlt
        if (message == null || message.isEmpty()) {
            if (!lang.equals("EN")) {
                message = languages.get("EN").getString(key);
            }
            // Finaler Fallback
            if (message == null || message.isEmpty()) {
                plugin.getLogger().warning("Missing translation key: " + key + " (Language: " + lang + ")");
                return key;
            }
        }
        
        return message;
    }
    
    /**
     * Holt eine Übersetzung mit Platzhaltern
     * @param key Der Übersetzungsschlüssel
     * @param replacements Map von Platzhaltern zu Ersatzwerten
     * @return Die übersetzte Nachricht mit ersetzten Platzhaltern
     */
    public String getMessage(String key, Map<String, String> replacements) {
        String message = getMessage(key);
        if (replacements != null) {
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                // A bare name such as "port" fills "{port}"; a key given with braces is used as is
                String placeholder = entry.getKey().startsWith("{") ? entry.getKey() : "{" + entry.getKey() + "}";
                message = message.replace(placeholder, entry.getValue());
            }
        }
        return message;
    }
    
    /**
     * Setzt die aktuelle Sprache
     * @param language Der Sprachcode (DE, EN, ES, FR, IT)
     */
    public boolean setLanguage(String language) {
        String lang = language.toUpperCase();
        if (!languages.containsKey(lang)) {
            plugin.getLogger().warning("Invalid language: " + language + ". Available languages: " + languages.keySet());
            return false;
        }
        
        currentLanguage = lang;
        plugin.getConfig().set("core.language", lang);
        plugin.saveConfig();
        return true;
    }
    
    /**
     * Gibt die aktuelle Sprache zurück
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }
    
    /**
     * Lädt alle Sprachdateien neu
     */
    public void reload() {
        languages.clear();
        loadLanguages();
    }
    
    /**
     * Gibt die FileConfiguration für eine bestimmte Sprache zurück
     * @param language Der Sprachcode
     * @return Die FileConfiguration oder null wenn die Sprache nicht existiert
     */
    public FileConfiguration getLanguageConfig(String language) {
        return languages.get(language.toUpperCase());
    }
    
    /**
     * Fügt zusätzliche Übersetzungen für Minigames hinzu
     * Diese Methode kann von Modulen aufgerufen werden, um ihre eigenen Übersetzungen hinzuzufügen
     * @param minigameName Der Name des Minigames (z.B. "bedwars")
     * @param translations Map von Sprache zu Übersetzungen (z.B. "DE" -> Map von Keys zu Werten)
     */
    public void addMinigameTranslations(String minigameName, Map<String, Map<String, String>> translations) {
        String[] supportedLanguages = {"DE", "EN", "ES", "FR", "IT"};
        
        for (String lang : supportedLanguages) {
            FileConfiguration langConfig = languages.get(lang);
            if (langConfig != null) {
                Map<String, String> langTranslations = translations.get(lang);
                if (langTranslations == null) {
                    // Fallback auf Deutsch wenn Sprache nicht vorhanden
                    langTranslations = translations.get("DE");
                }
                
                if (langTranslations != null) {
                    String basePath = "minigames." + minigameName.toLowerCase();
                    for (Map.Entry<String, String> entry : langTranslations.entrySet()) {
                        String key = basePath + "." + entry.getKey();
                        langConfig.set(key, entry.getValue());
                    }
                    
                    // Speichere die aktualisierte Config
                    try {
                        File langFile = new File(plugin.getDataFolder(), "languages/lang_" + lang + ".yml");
                        langConfig.save(langFile);
                        // Aktualisiere die geladene Config
                        languages.put(lang, YamlConfiguration.loadConfiguration(langFile));
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to save language file for " + lang + ": " + e.getMessage());
                    }
                }
            }
        }
    }
}
