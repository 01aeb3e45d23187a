/*
 * Loads minigame modules packaged as jar files, keeps the live instances and routes webhook calls
 * to them by name. Both maps are keyed by the module's getName() in lower case. loadedModules
 * holds the instances, and moduleClassLoaders holds the loader of each module that came from a
 * jar, so unloading one key closes both. loadModules and downloadModule do nothing until
 * APIManager reports the key as verified, and APIManager calls loadModules again after the first
 * successful validation. Per-module settings live in minigames/<name>.yml, which is created with
 * defaults on first load and handed to onLoad.
 */
package com.tortadex.webhook.core;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Verwaltet das Laden, Entladen und Download von Minigame-Modulen
 */
public class ModuleManager {
    
    private final MinecraftWebhookPlugin plugin;
    private final LanguageManager languageManager;
    private final APIManager apiManager;
    /**
     * Keys are lower-case names, so "BedWars" and "bedwars" share one slot and a later load
     * replaces the earlier one.
     */
    private final Map<String, MinigameModule> loadedModules = new HashMap<>();
    /**
     * Only modules loaded from jars have an entry here; modules passed to registerModule do not.
     */
    private final Map<String, ModuleClassLoader> moduleClassLoaders = new HashMap<>();
    private final File modulesDirectory;
    
    public ModuleManager(MinecraftWebhookPlugin plugin, LanguageManager languageManager, APIManager apiManager) {
        this.plugin = plugin;
        this.languageManager = languageManager;
        this.apiManager = apiManager;
        // loadModules picks up jars from this folder, and downloadModule writes them here.
        this.modulesDirectory = new File(plugin.getDataFolder(), "modules");
        
        if (!modulesDirectory.exists()) {
            modulesDirectory.mkdirs();
        }
    }
    
    /**
     * Registriert ein Modul direkt (für integrierte Module)
     */
    public void registerModule(MinigameModule module) {
        if (module == null) {
            return;
        }
        
        // Lower-casing makes lookups in getModule and handleMinigameWebhook case-insensitive.
        String moduleKey = module.getName().toLowerCase();
        
        // Lade oder erstelle Modul-Config
        FileConfiguration moduleConfig = loadModuleConfig(module.getName());
        
        // Lade das Modul; ein geladenes Modul gleichen Namens wird zuvor entladen
        unloadModule(moduleKey);
        // Any previous holder of this name is already unloaded and its class loader closed, so if
        // onLoad returns false no module remains under the name.
        if (module.onLoad(plugin, moduleConfig, languageManager)) {
            loadedModules.put(moduleKey, module);
        } else {
            Map<String, String> failedReplacements = Map.of("module", module.getName());
            // The bare key "module" fills the {module} placeholder in the translated text.
            plugin.getLogger().warning(plugin.getLanguageManager().getMessage("core.modules.failed", failedReplacements));
        }
    }
    
    /**
     * Lädt alle Module aus dem modules-Ordner
     * Lädt nur Module, wenn der API Key verifiziert ist
     */
    public void loadModules() {
        // Prüfe ob API Key verifiziert ist
        if (!apiManager.isVerified()) {
            // Nothing is scanned while unverified; APIManager.validateAPIKey schedules this method
            // again once the key is accepted.
            plugin.getLogger().warning(plugin.getLanguageManager().getMessage("core.api.verification_required"));
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("core.api.key_required"));
            return;
        }
        
        plugin.getLogger().info(plugin.getLanguageManager().getMessage("core.modules.loading"));
        
        // Only the top level of the folder is listed, and the filter is case-sensitive, so a file
        // ending in .JAR is skipped.
        File[] moduleFiles = modulesDirectory.listFiles((dir, name) -> name.endsWith(".jar"));
        // listFiles returns null if the folder cannot be read; both that case and an empty folder
        // end quietly.
        if (moduleFiles == null || moduleFiles.length == 0) {
            return;
        }
        
        for (File moduleFile : moduleFiles) {
            try {
                // Each jar is tried on its own so one bad file does not stop the rest; loadModule
                // already catches its own failures and returns false.
                loadModule(moduleFile);
            } catch (Exception e) {
                Map<String, String> failedReplacements = Map.of("module", moduleFile.getName());
                plugin.getLogger().severe(plugin.getLanguageManager().getMessage("core.modules.failed", failedReplacements));
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Lädt ein einzelnes Modul
     * @return true wenn das Modul geladen wurde
     */
    private boolean loadModule(File moduleFile) {
        // Declared outside the try so the catch block can close it when loading fails part way.
        ModuleClassLoader classLoader = null;
        try {
            // Erstelle ClassLoader für das Modul
            URL[] urls = {moduleFile.toURI().toURL()};
            // Each jar gets its own loader, with the plugin's loader as parent, so module classes
            // can see the plugin's and server's classes, including MinigameModule.
            classLoader = new ModuleClassLoader(urls, plugin.getClass().getClassLoader());
            
            // Finde die Haupt-Modul-Klasse
            java.util.jar.JarFile jarFile = new java.util.jar.JarFile(moduleFile);
            java.util.Enumeration<java.util.jar.JarEntry> entries = jarFile.entries();
            
            String mainClass = null;
            while (entries.hasMoreElements()) {
                java.util.jar.JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Skips non-class entries and nested or anonymous classes, whose names contain
                // '$'.
                if (name.endsWith(".class") && !name.contains("$")) {
                    // Example: entry com/example/BedWars.class becomes com.example.BedWars.
                    String className = name.replace("/", ".").replace(".class", "");
                    try {
                        Class<?> clazz = classLoader.loadClass(className);
                        // The first implementing class in jar entry order wins; any others in the
                        // same jar are ignored.
                        if (MinigameModule.class.isAssignableFrom(clazz) && !clazz.isInterface()) {
                            mainClass = className;
                            break;
                        }
                    } catch (Exception | LinkageError e) {
                        // Ignoriere Klassen, die nicht geladen oder gelinkt werden können
                    }
                }
            }
            
            jarFile.close();
            
            // A jar with no implementing class is not reported: its loader is closed and false is
            // returned without logging.
            if (mainClass == null) {
                classLoader.close();
                return false;
            }
            
            // Lade und instanziiere die Modul-Klasse
            Class<?> moduleClass = classLoader.loadClass(mainClass);
            // Needs a no-argument constructor; a missing or throwing constructor ends up in the
            // catch below.
            MinigameModule module = (MinigameModule) moduleClass.getDeclaredConstructor().newInstance();
            
            // Lade oder erstelle Modul-Config
            FileConfiguration moduleConfig = loadModuleConfig(module.getName());
            
            // Lade das Modul; ein geladenes Modul gleichen Namens wird zuvor entladen
            String moduleKey = module.getName().toLowerCase();
            // Replaces any module already loaded under the same name, whether from a jar or
            // registerModule, closing its loader before the new onLoad runs.
            unloadModule(moduleKey);
            if (module.onLoad(plugin, moduleConfig, languageManager)) {
                loadedModules.put(moduleKey, module);
                // The loader stays open for as long as the module is loaded, since its classes may
                // load further classes later.
                moduleClassLoaders.put(moduleKey, classLoader);
                Map<String, String> moduleReplacements = Map.of("module", module.getName() + " v" + module.getVersion());
                plugin.getLogger().info(plugin.getLanguageManager().getMessage("core.modules.loaded", moduleReplacements));
                return true;
            } else {
                jarFile.close();
                // A module whose onLoad returns false keeps no references in the maps, and its jar
                // loader is released.
                classLoader.close();
                Map<String, String> failedReplacements = Map.of("module", module.getName());
                plugin.getLogger().warning(plugin.getLanguageManager().getMessage("core.modules.failed", failedReplacements));
                return false;
            }
            
        } catch (Exception | LinkageError e) {
            // LinkageError is caught as well, so a jar built against missing or changed classes is
            // reported here instead of escaping to the caller.
            Map<String, String> failedReplacements = Map.of("module", moduleFile.getName());
            plugin.getLogger().severe(plugin.getLanguageManager().getMessage("core.modules.failed", failedReplacements));
            e.printStackTrace();
            if (classLoader != null) {
                try {
                    classLoader.close();
                } catch (IOException ignored) {
                    // Der Fehler oben ist bereits gemeldet
                }
            }
            return false;
        }
    }
    
    /**
     * Lädt oder erstellt die Konfiguration für ein Modul
     */
    private FileConfiguration loadModuleConfig(String moduleName) {
        // The name is lower-cased, so "BedWars" uses minigames/bedwars.yml, the same file
        // addModuleConfigDefaults writes.
        File configFile = new File(plugin.getDataFolder(), "minigames/" + moduleName.toLowerCase() + ".yml");
        if (!configFile.getParentFile().exists()) {
            configFile.getParentFile().mkdirs();
        }
        
        FileConfiguration config;
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
                config = YamlConfiguration.loadConfiguration(configFile);
                // Erstelle Standard-Config
                config.set("enabled", true);
                config.set("minigame", moduleName);
                config.save(configFile);
            } catch (IOException e) {
                // If the file cannot be created or saved, whatever can be read is returned,
                // possibly an empty config, so onLoad still receives an object.
                config = YamlConfiguration.loadConfiguration(configFile);
            }
        } else {
            config = YamlConfiguration.loadConfiguration(configFile);
        }
        
        return config;
    }
    
    /**
     * Fügt Standard-Config-Werte für ein Modul hinzu
     */
    public void addModuleConfigDefaults(String moduleName, Map<String, Object> defaultConfig) {
        File configFile = new File(plugin.getDataFolder(), "minigames/" + moduleName.toLowerCase() + ".yml");
        // Keys are Bukkit config paths, so a key like "arena.size" lands in a nested arena
        // section; existing values are never overwritten.
        FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        
        boolean changed = false;
        for (Map.Entry<String, Object> entry : defaultConfig.entrySet()) {
            if (!config.contains(entry.getKey())) {
                config.set(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        
        // The file is written only when at least one key was added; save failures are ignored.
        if (changed) {
            try {
                config.save(configFile);
            } catch (IOException e) {
                // Ignoriere Fehler
            }
        }
    }
    
    /**
     * Lädt ein Modul von einer URL herunter
     * Prüft ob der API Key verifiziert ist
     */
    public boolean downloadModule(String moduleUrl, String moduleName) {
        // Prüfe ob API Key verifiziert ist
        if (!apiManager.isVerified()) {
            // Downloads are refused while unverified, and only a warning is logged.
            plugin.getLogger().warning(plugin.getLanguageManager().getMessage("core.api.verification_required"));
            return false;
        }
        
        try {
            Map<String, String> downloadReplacements = Map.of("module", moduleName);
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("core.modules.download_start", downloadReplacements));
            
            URL url = new URL(moduleUrl);
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Allows 10 s to connect and 30 s between reads; a timeout throws and is logged in the
            // catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            
            int responseCode = connection.getResponseCode();
            // Any status other than 200 aborts before a file is created.
            if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
                Map<String, String> failedReplacements = Map.of("module", moduleName);
                plugin.getLogger().warning(plugin.getLanguageManager().getMessage("core.modules.download_failed", failedReplacements));
                return false;
            }
            
            // Example: "Bed Wars!" becomes bed_wars_.jar; an existing file with that name is
            // overwritten.
            String fileName = moduleName.toLowerCase().replaceAll("[^a-z0-9]", "_") + ".jar";
            File targetFile = new File(modulesDirectory, fileName);
            
            // try-with-resources closes both streams, even when the copy throws.
            try (var inputStream = connection.getInputStream();
                 java.io.FileOutputStream outputStream = new java.io.FileOutputStream(targetFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            
            Map<String, String> successReplacements = Map.of("module", moduleName);
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("core.modules.download_success", successReplacements));
            
            // Lade das neue Modul
            return loadModule(targetFile);
            
        } catch (Exception e) {
            // Any failure, such as a malformed URL or an I/O error, is logged with its stack trace
            // and reported as false.
            plugin.getLogger().log(java.util.logging.Level.SEVERE, 
                "Fehler beim Download von Modul: " + moduleName, e);
            return false;
        }
    }
    
    /**
     * Verarbeitet einen Webhook-Request für ein Minigame
     */
    public JsonObject handleMinigameWebhook(String minigameName, String action, JsonObject params) {
        // The lookup is case-insensitive because keys are stored in lower case; params reach the
        // module unchanged.
        MinigameModule module = loadedModules.get(minigameName.toLowerCase());
        
        if (module == null) {
            // Errors are returned as JSON with success false and a message rather than thrown.
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("message", "Minigame nicht gefunden: " + minigameName);
            return error;
        }
        
        // A module can be loaded yet disabled; isEnabled is checked on every call, so toggling
        // takes effect immediately.
        if (!module.isEnabled()) {
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("message", "Minigame ist deaktiviert: " + minigameName);
            return error;
        }
        
        return module.handleWebhook(action, params);
    }
    
    /**
     * Gibt eine Liste aller geladenen Module zurück
     */
    public List<String> getLoadedModules() {
        // Returns a copy of the lower-case keys, so callers can change the list without touching
        // the manager's state.
        return new ArrayList<>(loadedModules.keySet());
    }
    
    /**
     * Holt ein Modul nach Namen
     */
    public MinigameModule getModule(String name) {
        return loadedModules.get(name.toLowerCase());
    }
    
    /**
     * Entlädt ein geladenes Modul und schließt seinen ClassLoader
     */
    private void unloadModule(String moduleKey) {
        // Removes the instance and the loader under the same key, calling onUnload before closing
        // the loader; an unknown key changes nothing.
        MinigameModule module = loadedModules.remove(moduleKey);
        if (module != null) {
            module.onUnload();
        }
        ModuleClassLoader classLoader = moduleClassLoaders.remove(moduleKey);
        if (classLoader != null) {
            try {
                classLoader.close();
            } catch (IOException e) {
                plugin.getLogger().log(java.util.logging.Level.WARNING,
                    "Fehler beim Schließen des ClassLoaders", e);
            }
        }
    }
    
    /**
     * Entlädt alle Module
     */
    public void unloadAll() {
        // Each onUnload is wrapped so one failing module does not prevent the others or the loader
        // cleanup.
        for (MinigameModule module : loadedModules.values()) {
            try {
                module.onUnload();
            } catch (Exception e) {
                plugin.getLogger().log(java.util.logging.Level.WARNING,
                    "Fehler beim Entladen von Modul: " + module.getName(), e);
            }
        }
        
        // Loaders are closed only after every module has run onUnload, so modules can still load
        // classes while shutting down.
        for (ModuleClassLoader classLoader : moduleClassLoaders.values()) {
            try {
                classLoader.close();
            } catch (IOException e) {
                plugin.getLogger().log(java.util.logging.Level.WARNING,
                    "Fehler beim Schließen des ClassLoaders", e);
            }
        }
        
        // The maps are cleared last, after both loops, so neither map is modified while it is
        // being iterated.
        loadedModules.clear();
        moduleClassLoaders.clear();
    }
    
    /**
     * ClassLoader für Module, der nicht gefundene Klassen beim Parent sucht
     */
    private static class ModuleClassLoader extends URLClassLoader {
        public ModuleClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }
        
        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // When the parent-first lookup and this jar both miss, findClass asks the parent once
            // more; a second ClassNotFoundException goes to the caller.
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                return getParent().loadClass(name);
            }
        }
        
        @Override
        public void close() throws IOException {
            // Defers to URLClassLoader.close, which releases the jar; classes already loaded
            // remain usable.
            super.close();
        }
    }
}
