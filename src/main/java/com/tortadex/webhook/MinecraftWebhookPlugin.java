package com.tortadex.webhook;

import com.tortadex.webhook.commands.WebhookCommand;
import com.tortadex.webhook.core.APIManager;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;
import com.tortadex.webhook.core.ModuleManager;
import com.tortadex.webhook.core.RecordManager;
import com.tortadex.webhook.core.ScoreboardHelper;
import com.tortadex.webhook.core.SecurityManager;
import com.tortadex.webhook.core.UpdateChecker;
import com.tortadex.webhook.handlers.ActionHandler;
import com.tortadex.webhook.resourcepack.ResourcePackManager;
import com.tortadex.webhook.server.WebhookServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class MinecraftWebhookPlugin extends JavaPlugin implements Listener {
    
    private WebhookServer webhookServer;
    private ActionHandler actionHandler;
    private LanguageManager languageManager;
    private APIManager apiManager;
    private ModuleManager moduleManager;
    private ResourcePackManager resourcePackManager;
    private RecordManager recordManager;
    private UpdateChecker updateChecker;
    
    @Override
    public void onEnable() {
        // Ensure config exists with default values
        ensureConfigExists();
        
        getLogger().info("=================================");
        getLogger().info("  TIKTORY Core Plugin");
        getLogger().info("  Version: " + getDescription().getVersion());
        getLogger().info("=================================");
        
        // Initialize managers
        languageManager = new LanguageManager(this);
        // Order matters: RecordManager and ModuleManager take the language manager, and
        // ModuleManager also takes the API manager, so these must be created first.
        apiManager = new APIManager(this);
        recordManager = new RecordManager(this, languageManager);
        moduleManager = new ModuleManager(this, languageManager, apiManager);
        resourcePackManager = new ResourcePackManager(this);
        
        // Created before the webhook server starts below, since the server is constructed with
        // this handler.
        actionHandler = new ActionHandler(this);
        
        // Register commands
        getCommand("core").setExecutor(new WebhookCommand(this));
        
        // Register events
        getServer().getPluginManager().registerEvents(this, this);
        
        // Generate resource pack if enabled
        if (getConfig().getBoolean("core.resourcepack.enabled", true) && 
            getConfig().getBoolean("core.resourcepack.auto_generate", true)) {
            generateResourcePack();
        }
        
        // Load modules if verified
        if (apiManager.isVerified()) {
            // Modules load only after API verification succeeds; otherwise only a warning is
            // logged and no module is available.
            moduleManager.loadModules();
        } else {
            getLogger().warning(languageManager.getMessage("core.api.verification_required"));
        }
        
        // Auto-start webhook server if enabled
        if (getConfig().getBoolean("webhook.enabled", true) && 
            getConfig().getBoolean("webhook.autostart", true)) {
            // Reached only when the server is both enabled and set to autostart; when enabled
            // without autostart it is left for a later startWebhookServer() call.
            startWebhookServer();
        } else if (getConfig().getBoolean("webhook.enabled", true)) {
            getLogger().info(languageManager.getMessage("core.webhook.autostart_disabled"));
        } else {
            getLogger().warning(languageManager.getMessage("core.webhook.server_disabled"));
        }
        
        // Disable SEND_COMMAND_FEEDBACK game rule to prevent command output to players
        getServer().getScheduler().runTaskLater(this, () -> {
            for (World world : getServer().getWorlds()) {
                Boolean currentValue = world.getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK);
                // The game rule value is a boxed Boolean; only worlds where it is currently true
                // are changed and logged, so a rerun on an already-disabled world logs nothing.
                if (currentValue) {
                    world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, false);
                    Map<String, String> gameRuleReplacements = Map.of("world", world.getName());
                    getLogger().info(languageManager.getMessage("core.game_rule.send_command_feedback_disabled", gameRuleReplacements));
                }
            }
        }, 20L); // 1 second delay
        
        // Start integrity checks: checksums of the core and module jars, debugging detection
        new SecurityManager(this);
        
        // Initialize update checker
        updateChecker = new UpdateChecker(this);
        
        // Check for updates after 10 seconds (200 ticks), then start periodic checks
        getServer().getScheduler().runTaskLater(this, () -> {
            updateChecker.checkForUpdates();
            // Start periodic checks after initial check
            updateChecker.startPeriodicChecks();
        }, 200L); // 10 seconds
        
        getLogger().info(languageManager.getMessage("core.plugin.loaded"));
    }
    
    @Override
    public void onDisable() {
        // Stop update checker
        if (updateChecker != null) {
            updateChecker.stopPeriodicChecks();
        }
        
        // Unload modules
        if (moduleManager != null) {
            moduleManager.unloadAll();
        }
        
        // Stop resource pack server
        if (resourcePackManager != null) {
            resourcePackManager.stopResourcePackServer();
        }
        
        stopWebhookServer();
        
        // Falls back to a fixed English text when the language manager was never created.
        getLogger().info(languageManager != null ? languageManager.getMessage("core.plugin.disabled") : "Plugin disabled!");
    }
    
    /**
     * Generate resource pack asynchronously, from the API or a local gifts.json
     */
    private void generateResourcePack() {
        if (resourcePackManager == null) {
            return;
        }
        
        // Run in background to avoid blocking server startup
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            // Load mapping first
            resourcePackManager.loadMapping();
            
            // Check if resource pack already exists (from previous generation)
            File existingPack = resourcePackManager.getResourcePackFile();
            // An existing pack file from an earlier run skips regeneration; the API path is called
            // only to bring the pack server up when no URL is known yet.
            if (existingPack != null && existingPack.exists()) {
                // Resource pack exists, just ensure server is running
                String packUrl = resourcePackManager.getResourcePackUrl();
                if (packUrl == null || packUrl.isEmpty()) {
                    // Try to start server with existing file
                    resourcePackManager.generateResourcePackFromAPI();
                }
                return;
            }
            
            // Try to generate from API first (no gifts.json needed)
            boolean success = resourcePackManager.generateResourcePackFromAPI();
            
            // Local gifts.json is only a fallback after API generation fails. The sibling of the
            // data folder is checked first, then the data folder, the world container and the
            // working directory, and the first existing file wins.
            if (!success) {
                // If API generation failed, try with gifts.json (if it exists)
                File giftsFile = new File(getDataFolder().getParentFile(), "gifts.json");
                if (!giftsFile.exists()) {
                    // Try alternative locations
                    File[] possibleLocations = {
                        new File(getDataFolder(), "gifts.json"),
                        new File(getServer().getWorldContainer(), "gifts.json"),
                        new File("gifts.json")
                    };
                    
                    for (File location : possibleLocations) {
                        if (location.exists()) {
                            giftsFile = location;
                            break;
                        }
                    }
                }
                
                if (giftsFile.exists()) {
                    getLogger().info("[ResourcePack] API failed, trying local gifts.json...");
                    resourcePackManager.generateResourcePack(giftsFile);
                } else {
                    getLogger().warning("[ResourcePack] Could not generate resource pack (neither API nor gifts.json available)");
                }
            }
        });
    }
    
    /**
     * Handle player join - send resource pack
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Send resource pack if enabled
        if (getConfig().getBoolean("core.resourcepack.enabled", true) && 
            getConfig().getBoolean("core.resourcepack.auto_send", true) && 
            resourcePackManager != null) {
            
            // Delay sending after join
            new BukkitRunnable() {
                @Override
                public void run() {
                    // The player may have left during the delay, so the task stops instead of
                    // sending to an offline player.
                    if (!event.getPlayer().isOnline()) {
                        return;
                    }
                    
                    // Check if server is already running (resource pack already generated)
                    String serverUrl = resourcePackManager.getResourcePackUrl();
                    // A non-empty URL means the pack server is already serving; otherwise an
                    // existing file triggers generateResourcePack(), which for an existing file
                    // only tries to start the server.
                    if (serverUrl != null && !serverUrl.isEmpty()) {
                        // Server already running, just send URL
                        resourcePackManager.sendResourcePack(event.getPlayer(), serverUrl);
                        getLogger().info("[ResourcePack] Resource pack sent to " + event.getPlayer().getName());
                    } else {
                        // Check if resource pack file exists
                        File packFile = resourcePackManager.getResourcePackFile();
                        // With neither a URL nor a file, this player gets no pack; nothing retries
                        // for them later.
                        if (packFile != null && packFile.exists()) {
                            // File exists but server not running, start it now (fallback)
                            getLogger().info("[ResourcePack] Resource pack file exists but server not running. Starting server...");
                            generateResourcePack();
                        }
                    }
                }
            }.runTaskLater(this, 40L); // 2 seconds delay
        }
        
        // Check for updates and notify player
        if (updateChecker != null && updateChecker.hasAvailableUpdates()) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!event.getPlayer().isOnline()) {
                        return;
                    }
                    
                    Map<String, String> updates = updateChecker.getAvailableUpdates();
                    if (updates.isEmpty()) {
                        return;
                    }
                    
                    // Send update notifications for each plugin (no prefix in chat)
                    for (Map.Entry<String, String> entry : updates.entrySet()) {
                        String moduleName = entry.getKey();
                        String latestVersion = entry.getValue();
                        
                        // Get plugin display name
                        String pluginName = updateChecker.getPluginDisplayName(moduleName);
                        
                        // Get current version
                        String currentVersion = null;
                        // The core entry's version comes from this plugin's descriptor and other
                        // entries from their loaded module; an entry with no loaded module is
                        // skipped silently.
                        if ("core".equals(moduleName)) {
                            currentVersion = getDescription().getVersion();
                        } else if (moduleManager != null) {
                            MinigameModule module = moduleManager.getModule(moduleName);
                            if (module != null) {
                                currentVersion = module.getVersion();
                            }
                        }
                        
                        if (currentVersion != null && languageManager != null) {
                            Map<String, String> replacements = new HashMap<>();
                            replacements.put("{plugin}", pluginName);
                            replacements.put("{current}", currentVersion);
                            replacements.put("{latest}", latestVersion);
                            
                            String chatMessage = languageManager.getMessage("core.update.chat", replacements);
                            // Send without prefix
                            event.getPlayer().sendMessage(chatMessage);
                        }
                    }
                }
            }.runTaskLater(this, 60L); // 3 seconds delay
        }
    }
    
    private void ensureConfigExists() {
        // Create plugin data folder if it doesn't exist
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        
        // Check if config file exists
        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            // Config file doesn't exist, create it from resources
            getLogger().info("Config file not found, creating default config...");
            saveDefaultConfig();
        }
        
        // Reload config to ensure it's loaded
        reloadConfig();
        
        // Ensure essential config values exist (in case config file was created but missing values)
        FileConfiguration config = getConfig();
        
        // Missing keys are filled in and saved so a hand-edited config without them still gets
        // these defaults written to disk.
        if (!config.contains("webhook.port")) {
            config.set("webhook.port", 8808);
        }
        
        if (!config.contains("api.key")) {
            config.set("api.key", "");
        }
        
        if (!config.contains("core.language")) {
            config.set("core.language", "EN");
        }
        
        if (!config.contains("core.resourcepack.auto_generate")) {
            config.set("core.resourcepack.auto_generate", true);
        }
        
        if (!config.contains("core.resourcepack.auto_send")) {
            config.set("core.resourcepack.auto_send", true);
        }
        
        // Save config
        saveConfig();
    }
    
    /**
     * Returns the first port in the inclusive range start..end that can be bound, or -1 if none
     * can. The probe socket is closed before returning, so another process may take the port
     * before the webhook server binds it.
     */
    public int findFreePort(int start, int end) {
        for (int port = start; port <= end; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                socket.setReuseAddress(false);
                return port;
            } catch (IOException ignored) {
                // Port is in use, try next
            }
        }
        return -1; // No free port found
    }
    
    public void startWebhookServer() {
        // Check if webhook server is enabled in config
        if (!getConfig().getBoolean("webhook.enabled", true)) {
            getLogger().warning("Webhook server is disabled in config.");
            return;
        }
        
        // Check if already running
        if (webhookServer != null) {
            getLogger().warning("Webhook server already running.");
            return;
        }
        
        try {
            String host = getConfig().getString("webhook.host", "0.0.0.0");
            int desiredPort = getConfig().getInt("webhook.port", 8808);
            String path = getConfig().getString("webhook.path", "/webhook");
            
            int port = desiredPort;
            
            // The first attempt uses the configured port; only a BindException falls back to
            // scanning, and any other failure goes straight to the outer catch and leaves the
            // server not started.
            try {
                // Try to start with desired port
                webhookServer = new WebhookServer(this, actionHandler, host, port, path);
                webhookServer.start();
                Map<String, String> listeningReplacements = Map.of(
                    "host", host,
                    "port", String.valueOf(port),
                    "path", webhookServer.getPath()
                );
                getLogger().info(languageManager.getMessage("core.webhook.server_listening", listeningReplacements));
            } catch (BindException e) {
                // Port is in use
                Map<String, String> portReplacements = Map.of("port", String.valueOf(port));
                getLogger().warning(languageManager.getMessage("core.webhook.port_in_use", portReplacements));
                
                // Find next free port
                int freePort = findFreePort(8808, 8888);
                
                if (freePort == -1) {
                    Map<String, String> noPortReplacements = Map.of("start", "8808", "end", "8888");
                    getLogger().severe(languageManager.getMessage("core.webhook.no_free_port", noPortReplacements));
                    // Thrown so the outer catch logs failed_to_start as well and drops the
                    // instance whose start failed.
                    throw new RuntimeException("No free port found between 8808 and 8888");
                }
                
                // Update config with new port
                getConfig().set("webhook.port", freePort);
                saveConfig();
                
                Map<String, String> usingPortReplacements = Map.of("port", String.valueOf(freePort));
                getLogger().info(languageManager.getMessage("core.webhook.using_port", usingPortReplacements));
                
                // Retry with new port
                webhookServer = new WebhookServer(this, actionHandler, host, freePort, path);
                webhookServer.start();
                Map<String, String> listeningReplacements = Map.of(
                    "host", host,
                    "port", String.valueOf(freePort),
                    "path", webhookServer.getPath()
                );
                getLogger().info(languageManager.getMessage("core.webhook.server_listening", listeningReplacements));
            }
        } catch (Exception e) {
            // The failed instance is dropped, so the server reports stopped and can be started
            // again. Map.of rejects null values, hence String.valueOf for a null message.
            webhookServer = null;
            Map<String, String> errorReplacements = Map.of("error", String.valueOf(e.getMessage()));
            getLogger().severe(languageManager.getMessage("core.webhook.failed_to_start", errorReplacements));
            e.printStackTrace();
        }
    }
    
    public void stopWebhookServer() {
        if (webhookServer != null) {
            webhookServer.stop();
            webhookServer = null;
            getLogger().info("Webhook server stopped.");
        }
    }
    
    /**
     * Reports only that an instance exists, not that its socket is bound.
     */
    public boolean isWebhookServerRunning() {
        return webhookServer != null;
    }
    
    public ActionHandler getActionHandler() {
        return actionHandler;
    }
    
    public WebhookServer getWebhookServer() {
        return webhookServer;
    }
    
    public LanguageManager getLanguageManager() {
        return languageManager;
    }
    
    public APIManager getAPIManager() {
        return apiManager;
    }
    
    public ModuleManager getModuleManager() {
        return moduleManager;
    }
    
    public ResourcePackManager getResourcePackManager() {
        return resourcePackManager;
    }
    
    public RecordManager getRecordManager() {
        return recordManager;
    }
    
    public ScoreboardHelper getScoreboardHelper() {
        // A new helper is created on every call; callers share no state through it.
        return new ScoreboardHelper(this);
    }
}
