/*
 * Guards the plugin's own code files by comparing SHA-256 digests of the plugin JAR and of every
 * .jar in the data folder's "modules" directory against digests kept in the main config under
 * "security.checksums". The constructor loads those digests into an in-memory map, or computes
 * them on first start, and then starts a repeating server-thread task that calls verifyIntegrity
 * until it returns false. verifyIntegrity also inspects two JVM system properties and one
 * environment variable, and when one of them matches it schedules the plugin to be disabled. A
 * changed plugin version or a missing core digest makes it store a fresh digest instead of
 * comparing. Two static helpers turn strings into Base64 text and back.
 */
package com.tortadex.webhook.core;

import com.tortadex.webhook.MinecraftWebhookPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Verwaltet Sicherheitsfunktionen wie Checksummen-Verifizierung,
 * Debugging-Schutz und Base64-Kodierung globaler Variablen
 */
public class SecurityManager {
    
    private final MinecraftWebhookPlugin plugin;
    /**
     * Keys are "core" or "module." plus a jar's file name, for example "module.stats.jar". Values
     * are Base64 SHA-256 digests from calculateSHA256, which never returns null, so puts into this
     * concurrent map never hit a null value.
     */
    private final Map<String, String> expectedChecksums = new ConcurrentHashMap<>();
    private final Map<String, Long> lastCheckTimes = new ConcurrentHashMap<>();
    /**
     * Starts true and is not read from the config in this class. setEnabled can change it at
     * runtime, after which verifyIntegrity returns true without checking anything.
     */
    private boolean enabled = true;
    /**
     * Serves as both the first delay and the period of the timer; at the standard 20 ticks per
     * second, 6000 ticks are 300 seconds.
     */
    private int checkInterval = 6000; // Prüfe alle 5 Minuten (6000 Ticks)
    
    // Debugging-Schutz
    private static final String DEBUG_PROPERTY = "java.compiler";
    private static final String AGENT_PROPERTY = "com.sun.management.jmxremote";
    
    /**
     * Both calls run during construction, so the first check fires checkInterval ticks later with
     * whatever digests were loaded or computed here.
     */
    public SecurityManager(MinecraftWebhookPlugin plugin) {
        this.plugin = plugin;
        loadExpectedChecksums();
        startPeriodicChecks();
    }
    
    /**
     * Lädt die erwarteten Checksummen aus der Konfiguration
     */
    private void loadExpectedChecksums() {
        // Only the presence of the section decides this. If the section exists but holds no core
        // entry, the map stays without "core" and verifyIntegrity later computes and stores it.
        if (!plugin.getConfig().contains("security.checksums")) {
            // Berechne Checksummen beim ersten Start
            calculateAndStoreChecksums();
            return;
        }
        
        // Lade gespeicherte Checksummen (Modulnamen enthalten Punkte und liegen daher verschachtelt)
        ConfigurationSection checksumsSection = plugin.getConfig().getConfigurationSection("security.checksums");
        if (checksumsSection != null) {
            // Deep keys are needed because a name like "module.stats.jar" was written as a dotted
            // path and sits nested as module, stats, jar. getKeys(true) yields the full path
            // "module.stats.jar" again, and isString skips the intermediate sections "module" and
            // "module.stats".
            for (String key : checksumsSection.getKeys(true)) {
                if (checksumsSection.isString(key)) {
                    expectedChecksums.put(key, checksumsSection.getString(key));
                }
            }
        }
    }
    
    /**
     * Berechnet und speichert Checksummen für Core und Module
     */
    private void calculateAndStoreChecksums() {
        try {
            // Core Plugin JAR Checksumme
            File coreJar = getPluginJarFile(plugin);
            // Digests are taken only for files that exist at this moment. A module jar added later
            // has no expected entry and is skipped by verifyIntegrity.
            if (coreJar != null && coreJar.exists()) {
                String checksum = calculateSHA256(coreJar);
                String currentVersion = plugin.getDescription().getVersion();
                expectedChecksums.put("core", checksum);
                plugin.getConfig().set("security.checksums.core", checksum);
                plugin.getConfig().set("security.version", currentVersion);
            }
            
            // Module JARs Checksummen
            File modulesDir = new File(plugin.getDataFolder(), "modules");
            if (modulesDir.exists()) {
                File[] moduleFiles = modulesDir.listFiles((dir, name) -> name.endsWith(".jar"));
                if (moduleFiles != null) {
                    for (File moduleFile : moduleFiles) {
                        String moduleName = moduleFile.getName();
                        String checksum = calculateSHA256(moduleFile);
                        expectedChecksums.put("module." + moduleName, checksum);
                        plugin.getConfig().set("security.checksums.module." + moduleName, checksum);
                    }
                }
            }
            
            // Runs even when no jar was found, writing only what was set above.
            plugin.saveConfig();
            plugin.getLogger().info("[Security] Checksummen berechnet und gespeichert");
        } catch (Exception e) {
            plugin.getLogger().warning("[Security] Fehler beim Berechnen der Checksummen: " + e.getMessage());
        }
    }
    
    /**
     * Prüft die Integrität aller geladenen Komponenten
     */
    public boolean verifyIntegrity() {
        if (!enabled) {
            return true;
        }
        
        try {
            // Prüfe auf Debugging
            if (isDebuggingDetected()) {
                plugin.getLogger().severe("[Security] Debugging erkannt! Plugin wird deaktiviert.");
                // Disabling is handed to the scheduler as a task rather than done inline. The
                // false return also makes the periodic runnable cancel itself.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    plugin.getServer().getPluginManager().disablePlugin(plugin);
                });
                return false;
            }
            
            // Prüfe Core Plugin Checksumme mit Versionsvergleich
            File coreJar = getPluginJarFile(plugin);
            if (coreJar != null && coreJar.exists()) {
                String expected = expectedChecksums.get("core");
                String storedVersion = plugin.getConfig().getString("security.version", null);
                String currentVersion = plugin.getDescription().getVersion();
                
                // Wenn Version geändert wurde, aktualisiere Checksumme automatisch
                if (storedVersion != null && !storedVersion.equals(currentVersion)) {
                    plugin.getLogger().info("[Security] Plugin-Version geändert (" + storedVersion + " → " + currentVersion + "). Aktualisiere Checksumme...");
                    // Berechne neue Checksumme für neue Version
                    String newChecksum = calculateSHA256(coreJar);
                    expectedChecksums.put("core", newChecksum);
                    plugin.getConfig().set("security.checksums.core", newChecksum);
                    plugin.getConfig().set("security.version", currentVersion);
                    plugin.saveConfig();
                    plugin.getLogger().info("[Security] Checksumme erfolgreich aktualisiert für Version " + currentVersion);
                    return true; // Erlaube Start bei Versionsänderung
                }
                
                // Wenn keine Checksumme vorhanden ist, berechne sie (erster Start oder fehlende Daten)
                if (expected == null) {
                    plugin.getLogger().info("[Security] Keine Checksumme gefunden. Berechne und speichere neue Checksumme...");
                    String newChecksum = calculateSHA256(coreJar);
                    expectedChecksums.put("core", newChecksum);
                    plugin.getConfig().set("security.checksums.core", newChecksum);
                    plugin.getConfig().set("security.version", currentVersion);
                    plugin.saveConfig();
                    plugin.getLogger().info("[Security] Checksumme erfolgreich gespeichert für Version " + currentVersion);
                    return true; // Erlaube Start bei fehlender Checksumme
                }
                
                String actual = calculateSHA256(coreJar);
                if (!expected.equals(actual)) {
                    // Only the first eight characters of each Base64 digest are logged. Math.min
                    // keeps substring in range when calculateSHA256 returned "" after a read
                    // error.
                    plugin.getLogger().severe("[Security] Core Plugin wurde modifiziert! " +
                        "Erwartet: " + expected.substring(0, Math.min(8, expected.length())) + "... " +
                        "Aktuell: " + actual.substring(0, Math.min(8, actual.length())) + "...");
                    return false;
                }
            }
            
            // Prüfe Module
            File modulesDir = new File(plugin.getDataFolder(), "modules");
            if (modulesDir.exists()) {
                File[] moduleFiles = modulesDir.listFiles((dir, name) -> name.endsWith(".jar"));
                if (moduleFiles != null) {
                    for (File moduleFile : moduleFiles) {
                        String moduleName = moduleFile.getName();
                        String key = "module." + moduleName;
                        String expected = expectedChecksums.get(key);
                        // Jars without a stored digest pass unchecked.
                        if (expected != null) {
                            String actual = calculateSHA256(moduleFile);
                            if (!expected.equals(actual)) {
                                plugin.getLogger().severe("[Security] Modul " + moduleName + " wurde modifiziert!");
                                return false;
                            }
                        }
                    }
                }
            }
            
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[Security] Fehler bei Integritätsprüfung: " + e.getMessage());
            // Any exception counts as a pass, so the periodic task keeps running.
            return true; // Bei Fehler nicht deaktivieren
        }
    }
    
    /**
     * Erkennt Debugging-Versuche (sehr fortgeschrittene Techniken vermeiden Erkennung)
     */
    private boolean isDebuggingDetected() {
        try {
            // Prüfe auf bestimmte Debugging-Indikatoren
            String debugProp = System.getProperty(DEBUG_PROPERTY);
            // Any non-empty value of either property counts as detection, whatever its content.
            if (debugProp != null && !debugProp.isEmpty()) {
                return true;
            }
            
            // Prüfe auf JMX Remote (häufig für Debugging)
            String jmxProp = System.getProperty(AGENT_PROPERTY);
            if (jmxProp != null && !jmxProp.isEmpty()) {
                return true;
            }
            
            // Prüfe auf bestimmte Java-Optionen (eingeschränkt, um False Positives zu vermeiden)
            String javaToolOptions = System.getenv("JAVA_TOOL_OPTIONS");
            // These are plain substring matches, so an option that merely contains "debug" inside
            // a longer name also counts.
            if (javaToolOptions != null && (
                javaToolOptions.contains("jdwp") || 
                javaToolOptions.contains("agentlib") ||
                javaToolOptions.contains("debug"))) {
                return true;
            }
            
            return false;
        } catch (Exception e) {
            // Bei Fehler nicht melden (könnte false positive sein)
            return false;
        }
    }
    
    /**
     * Berechnet SHA-256 Checksumme einer Datei
     */
    private String calculateSHA256(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Reads in 8192-byte chunks so the whole jar is never held in memory;
            // try-with-resources closes the stream even when read throws.
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
            byte[] hash = digest.digest();
            // A SHA-256 digest is 32 bytes, so the Base64 text is 44 characters and ends in a
            // single "=".
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException | IOException e) {
            plugin.getLogger().warning("[Security] Fehler beim Berechnen der Checksumme: " + e.getMessage());
            // Callers receive this empty string as a digest value rather than null, and it is
            // stored or compared like any other.
            return "";
        }
    }
    
    /**
     * Findet die JAR-Datei des Plugins
     */
    private File getPluginJarFile(MinecraftWebhookPlugin plugin) {
        try {
            String className = plugin.getClass().getName().replace('.', '/') + ".class";
            URL url = plugin.getClass().getClassLoader().getResource(className);
            if (url == null) {
                return null;
            }
            // Example: for a class loaded from a jar, the resource URL looks like
            // jar:file:/srv/plugins/Web%20hook.jar!/com/tortadex/webhook/MinecraftWebhookPlugin.class.
            // getPath returns everything after "jar:". Cutting at "!" and stripping "file:" leave
            // /srv/plugins/Web%20hook.jar, and decoding turns %20 into a space.
            String classJar = url.getPath();
            
            // When classes come from a directory there is no "!", and the result points at the
            // .class file itself rather than a jar.
            if (classJar.contains("!")) {
                classJar = classJar.substring(0, classJar.indexOf("!"));
            }
            
            if (classJar.startsWith("file:")) {
                classJar = classJar.substring(5);
            }
            
            return new File(URLDecoder.decode(classJar, "UTF-8"));
        } catch (Exception e) {
            plugin.getLogger().warning("[Security] Konnte JAR-Datei nicht finden: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Startet periodische Integritätsprüfungen
     */
    private void startPeriodicChecks() {
        if (!enabled) {
            return;
        }
        
        // Runs on the server thread. Once verifyIntegrity returns false the task cancels itself,
        // and no further checks run unless another SecurityManager starts a new timer.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!verifyIntegrity()) {
                    this.cancel();
                }
            }
        }.runTaskTimer(plugin, checkInterval, checkInterval);
    }
    
    /**
     * Aktiviert/Deaktiviert Sicherheitsfunktionen
     */
    public void setEnabled(boolean enabled) {
        // Persists the flag under "security.enabled" and saves at once. The running timer is not
        // stopped; while disabled it simply passes.
        this.enabled = enabled;
        plugin.getConfig().set("security.enabled", enabled);
        plugin.saveConfig();
    }
    
    /**
     * Prüft ob Sicherheitsfunktionen aktiviert sind
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    // === Globale Variablen-Kodierung ===
    
    /**
     * Kodiert einen String mit Base64 (für Variablen)
     */
    public static String encodeString(String input) {
        // Null passes through as null; for "abc" the result is "YWJj".
        if (input == null) {
            return null;
        }
        try {
            return Base64.getEncoder().encodeToString(input.getBytes("UTF-8"));
        } catch (Exception e) {
            // Java guarantees the UTF-8 charset, so this catch is only a fallback that returns the
            // input unchanged.
            return input;
        }
    }
    
    /**
     * Dekodiert einen Base64-String
     */
    public static String decodeString(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(encoded);
            return new String(decoded, "UTF-8");
        } catch (Exception e) {
            // Input that is not valid Base64, such as "hello!" with its "!", comes back unchanged.
            // A caller therefore cannot tell a failed decode from text that was never encoded.
            return encoded;
        }
    }
}
