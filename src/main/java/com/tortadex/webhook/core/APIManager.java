/*
 * Creates, stores and checks the shared key that incoming requests must present. The raw key lives
 * under api.key in the plugin config. Proof that the key has been presented is kept separately in
 * a .verification file, which holds a Base64 SHA-256 digest of the current key plus a fixed
 * secret. That digest is recomputed from whatever key the config holds, so replacing the key (on
 * first start or through regenerateAPIKey) makes an old file stop matching, and both paths also
 * delete it. The first successful validateAPIKey writes the file and asks the module manager to
 * load modules.
 */
package com.tortadex.webhook.core;

import com.tortadex.webhook.MinecraftWebhookPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Verwaltet API Key Generierung, Validierung und Verifizierung
 */
public class APIManager {
    
    private final MinecraftWebhookPlugin plugin;
    /**
     * Appended by the client; validateAPIKey strips exactly these 8 characters before comparing.
     */
    private static final String TIKTORY_SUFFIX = "-TIKTORY";
    /**
     * Counts random bytes, not characters: 32 bytes encode to 43 URL-safe Base64 characters
     * without padding.
     */
    private static final int API_KEY_LENGTH = 32;
    /**
     * Appended to the key before hashing in calculateVerificationHash; changing it makes every
     * existing .verification file fail isVerified.
     */
    private static final String VERIFICATION_SECRET = "VERIFICATION_SECRET_PLACEHOLDER";
    private File verificationFile;
    
    public APIManager(MinecraftWebhookPlugin plugin) {
        this.plugin = plugin;
        // Only the path is fixed here; saveVerification creates the file, and it is removed when
        // the key changes or setVerified(false) runs.
        this.verificationFile = new File(plugin.getDataFolder(), ".verification");
        // Runs in the constructor so a key exists before any request is validated; the language
        // manager it reads is checked for null below.
        initializeAPIKey();
    }
    
    /**
     * Initialisiert den API Key beim ersten Start
     */
    private void initializeAPIKey() {
        FileConfiguration config = plugin.getConfig();
        // A missing key and an empty string are treated alike, so blanking api.key in the config
        // forces a fresh key on the next start.
        if (!config.contains("api.key") || config.getString("api.key", "").isEmpty()) {
            String apiKey = generateAPIKey();
            config.set("api.key", apiKey);
            // Setting a Bukkit config path to null removes it, clearing any verified flag from the
            // config file.
            config.set("api.verified", null); // Entferne verified aus Config
            plugin.saveConfig();
            
            // Verifizierung zurücksetzen wenn neuer Key generiert wird
            if (verificationFile.exists()) {
                // A file written for the previous key would no longer match the new digest;
                // deleting it keeps the data folder consistent with the key.
                verificationFile.delete();
            }
            
            LanguageManager langMgr = plugin.getLanguageManager();
            // Falls back to fixed German text when no language manager is available yet.
            if (langMgr != null) {
                plugin.getLogger().info("========================================");
                plugin.getLogger().info("  " + langMgr.getMessage("core.api.key_generated"));
                // LanguageManager.getMessage accepts placeholder keys with or without braces, so
                // "{key}" is used as is.
                Map<String, String> keyReplacements = Map.of("{key}", apiKey);
                plugin.getLogger().info("  " + langMgr.getMessage("core.api.key_display", keyReplacements));
                plugin.getLogger().info("  " + langMgr.getMessage("core.api.key_required"));
                plugin.getLogger().info("========================================");
            } else {
                plugin.getLogger().info("========================================");
                plugin.getLogger().info("  API KEY GENERIERT!");
                plugin.getLogger().info("  Key: " + apiKey);
                plugin.getLogger().info("  Bitte diesen Key in TIKTORY eingeben!");
                plugin.getLogger().info("========================================");
            }
        }
    }
    
    /**
     * Generiert einen neuen API Key
     */
    private String generateAPIKey() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[API_KEY_LENGTH];
        random.nextBytes(bytes);
        // Uses the URL-safe alphabet without '=' padding, so the key contains only letters,
        // digits, '-' and '_'.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    
    /**
     * Gibt den aktuellen API Key zurück
     */
    public String getAPIKey() {
        // Read from the in-memory config on every call, so the validation and the verification
        // digest always use the current value.
        return plugin.getConfig().getString("api.key", "");
    }
    
    /**
     * Validiert einen API Key
     * @param providedKey Der vom TIKTORY Panel gesendete Key
     * @return true wenn der Key gültig ist
     */
    public boolean validateAPIKey(String providedKey) {
        // Null and empty input are rejected without logging.
        if (providedKey == null || providedKey.isEmpty()) {
            return false;
        }
        
        // Prüfe ob Key mit -TIKTORY endet
        if (!providedKey.endsWith(TIKTORY_SUFFIX)) {
            plugin.getLogger().warning("API Key validation failed: Invalid key format");
            return false;
        }
        
        // Extrahiere den eigentlichen Key ohne Suffix
        String keyWithoutSuffix = providedKey.substring(0, providedKey.length() - TIKTORY_SUFFIX.length());
        String storedKey = getAPIKey();
        
        // Vergleiche mit gespeichertem Key
        boolean isValid = storedKey.equals(keyWithoutSuffix);
        
        // API Key verifiziert - speichere Verifizierung separat
        if (isValid && !isVerified()) {
            saveVerification();
            
            LanguageManager langMgr = plugin.getLanguageManager();
            if (langMgr != null) {
                plugin.getLogger().info(langMgr.getMessage("core.api.key_verified"));
            } else {
                plugin.getLogger().info("API Key successfully verified! Minigames can now be loaded.");
            }
            
            // Lade Module (nach Verifizierung)
            ModuleManager moduleMgr = plugin.getModuleManager();
            if (moduleMgr != null) {
                // Module loading is handed to the Bukkit scheduler, so it runs on the server main
                // thread on a later tick rather than inside this call.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    moduleMgr.loadModules();
                });
            }
        }
        
        // Returned whether or not verification was newly saved by this call.
        return isValid;
    }
    
    /**
     * Prüft ob der API Key verifiziert ist
     * Verifizierung wird ausschließlich in der Datei .verification gespeichert
     * Format: Hash-basierte Verifizierung mit Secret
     */
    public boolean isVerified() {
        // No file means unverified, as right after a key is generated.
        if (!verificationFile.exists()) {
            return false;
        }
        
        try {
            // Trimming lets a trailing newline in a hand-edited file still match.
            String storedHash = new String(Files.readAllBytes(verificationFile.toPath()), StandardCharsets.UTF_8).trim();
            if (storedHash.isEmpty()) {
                return false;
            }
            
            String expectedHash = calculateVerificationHash();
            // The expected digest is recomputed from the current api.key, so editing the key in
            // the config without touching the file also yields false.
            return MessageDigest.isEqual(storedHash.getBytes(StandardCharsets.UTF_8),
                                       expectedHash.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any read or hashing failure counts as unverified instead of propagating.
            return false;
        }
    }
    
    /**
     * Speichert die Verifizierung in der Datei .verification
     */
    private void saveVerification() {
        try {
            String hash = calculateVerificationHash();
            // Overwrites any existing file; a write failure is only logged, and isVerified then
            // sees whatever the file held before.
            Files.write(verificationFile.toPath(), hash.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save verification: " + e.getMessage());
        }
    }
    
    /**
     * Berechnet Hash für Verifizierung
     * Hash = SHA256(currentAPIKey + SECRET)
     */
    private String calculateVerificationHash() {
        try {
            String apiKey = getAPIKey();
            String data = apiKey + VERIFICATION_SECRET;
            
            // Example: for key K, SHA-256 runs over the UTF-8 bytes of K followed by the secret,
            // and standard Base64 with padding turns the 32-byte digest into 44 characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            // An empty result cannot match, because isVerified has already rejected an empty file
            // before comparing.
            return "";
        }
    }
    
    /**
     * Setzt oder entfernt die Verifizierung
     * Speichert Verifizierung in der .verification Datei
     */
    public void setVerified(boolean verified) {
        // true writes the digest of the current key; false deletes the file, so the next
        // isVerified returns false.
        if (verified) {
            saveVerification();
        } else {
            if (verificationFile.exists()) {
                verificationFile.delete();
            }
        }
    }
    
    /**
     * Generiert einen neuen API Key (bei Bedarf)
     */
    public String regenerateAPIKey() {
        // Same steps as initializeAPIKey, but they always run and are logged at warning level; the
        // returned key is the one now saved in the config.
        String newKey = generateAPIKey();
        plugin.getConfig().set("api.key", newKey);
        plugin.getConfig().set("api.verified", null); // Entferne verified aus Config
        plugin.saveConfig();
        
        // Verifizierung zurücksetzen wenn neuer Key generiert wird
        if (verificationFile.exists()) {
            verificationFile.delete();
        }
        
        plugin.getLogger().warning("========================================");
        LanguageManager langMgr = plugin.getLanguageManager();
        if (langMgr != null) {
            plugin.getLogger().warning("  " + langMgr.getMessage("core.api.key_generated"));
            Map<String, String> keyReplacements = Map.of("{key}", newKey);
            plugin.getLogger().warning("  " + langMgr.getMessage("core.api.key_display", keyReplacements));
            plugin.getLogger().warning("  " + langMgr.getMessage("core.api.key_required"));
            // This extra line, not shown on first start, states that modules load only after the
            // new key is validated.
            plugin.getLogger().warning("  " + langMgr.getMessage("core.api.verification_required"));
        } else {
            plugin.getLogger().warning("  NEUER API KEY GENERIERT!");
            plugin.getLogger().warning("  Key: " + newKey);
            plugin.getLogger().warning("  Bitte diesen Key in TIKTORY eingeben!");
            plugin.getLogger().warning("  Minigames werden erst nach Verifizierung geladen!");
        }
        plugin.getLogger().warning("========================================");
        return newKey;
    }
}
