/*
 * Handles one command with subcommands and its tab completion. onCommand lowercases the first
 * argument and passes control to a private handler. Each handler reads live state from the
 * plugin's managers: webhook server, modules, API key, language and resource pack. It replies to
 * the sender in colored lines whose text comes from language message keys plus a map of
 * placeholder values. The minigame subcommands look up a module by name and pass an action string
 * and a JSON parameter object to its handleWebhook, then read the "success" and "message" fields
 * of the returned JSON.
 */
package com.tortadex.webhook.commands;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.MinigameModule;
import com.tortadex.webhook.resourcepack.ResourcePackManager;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command executor for webhook related commands.
 * Can start the main webhook server or minigame addons.
 */
public class WebhookCommand implements CommandExecutor, TabCompleter {
    
    /**
     * The only state this class keeps; every handler goes through it at call time, so each command
     * sees the managers' current state rather than a copy taken at construction.
     */
    private final MinecraftWebhookPlugin plugin;
    
    public WebhookCommand(MinecraftWebhookPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Answers every subcommand with chat lines. It returns true on every path, so Bukkit never
     * falls back to printing the command's registered usage text; help is shown by this class
     * instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // The subcommand is matched case-insensitively, so "START" and "start" both reach the same
        // case. For start, stop and pause, a second argument switches from the webhook server to
        // the minigame module of that name; arguments past the second are ignored.
        switch (args[0].toLowerCase()) {
            case "start":
                if (args.length > 1) {
                    handleStartMinigame(sender, args[1]);
                } else {
                    handleStart(sender);
                }
                break;
            case "stop":
                if (args.length > 1) {
                    handleStopMinigame(sender, args[1]);
                } else {
                    handleStop(sender);
                }
                break;
            case "pause":
                if (args.length > 1) {
                    handlePauseMinigame(sender, args[1]);
                } else {
                    // Unlike start and stop, pause has no server-wide form, so a missing module
                    // name only prints the usage message.
                    sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.pause_usage"));
                }
                break;
            case "restart":
                handleRestart(sender);
                break;
            case "status":
                handleStatus(sender);
                break;
            case "reload":
                // The config is reloaded before the language manager, and the confirmation is
                // built only after both reloads, so it reports the language that is in effect
                // after the reload.
                plugin.reloadConfig();
                plugin.getLanguageManager().reload();
                String currentLang = plugin.getLanguageManager().getCurrentLanguage();
                // Map.of builds an immutable map and rejects null values, so the current language
                // must be non-null here.
                java.util.Map<String, String> reloadReplacements = java.util.Map.of("language", currentLang);
                sender.sendMessage(ChatColor.GREEN + plugin.getLanguageManager().getMessage("core.command.reload_success", reloadReplacements));
                break;
            case "apikey":
                handleAPIKey(sender);
                break;
            case "modules":
                handleModules(sender);
                break;
            case "loadmodules":
                handleLoadModules(sender);
                break;
            case "resourcepack":
                handleResourcePack(sender);
                break;
            case "language":
                // A missing language argument is passed on as null, which handleLanguage treats as
                // a request to show the current and available languages.
                if (args.length > 1) {
                    handleLanguage(sender, args[1]);
                } else {
                    handleLanguage(sender, null);
                }
                break;
            case "help":
                sendHelp(sender);
                break;
            // Any unknown subcommand shows the same help text as "help".
            default:
                sendHelp(sender);
                break;
        }
        
        return true;
    }
    
    /**
     * The running check comes first, so a second start is refused instead of starting the server
     * twice.
     */
    private void handleStart(CommandSender sender) {
        if (plugin.isWebhookServerRunning()) {
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.webhook_already_running"));
        } else {
            plugin.startWebhookServer();
            // A start that failed (the reason is logged) is not reported as a success
            if (plugin.isWebhookServerRunning()) {
                sender.sendMessage(ChatColor.GREEN + plugin.getLanguageManager().getMessage("core.command.webhook_started"));
            } else {
                sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.webhook_not_running"));
            }
        }
    }
    
    /**
     * Stopping a server that is not running only reports that state and does not call
     * stopWebhookServer.
     */
    private void handleStop(CommandSender sender) {
        if (!plugin.isWebhookServerRunning()) {
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.webhook_not_running"));
        } else {
            plugin.stopWebhookServer();
            sender.sendMessage(ChatColor.GREEN + plugin.getLanguageManager().getMessage("core.command.webhook_stopped"));
        }
    }
    
    /**
     * Start a specific minigame addon.
     */
    private void handleStartMinigame(CommandSender sender, String minigameName) {
        // getModule returns null for an unknown name, which leads to the "not found" reply plus
        // the list of loaded names.
        MinigameModule module = plugin.getModuleManager().getModule(minigameName);
        
        if (module == null) {
            java.util.Map<String, String> replacements = java.util.Map.of("minigame", minigameName);
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.minigame_not_found", replacements));
            // Names are joined with ", ", so modules "a" and "b" give "a, b"; when none are loaded
            // the placeholder gets an empty string.
            String availableList = plugin.getModuleManager().getLoadedModules().stream()
                .collect(Collectors.joining(", "));
            java.util.Map<String, String> availableReplacements = java.util.Map.of("list", availableList);
            sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.minigame_available", availableReplacements));
            return;
        }
        
        // Only the start path refuses a disabled module; the stop and pause handlers send their
        // action without checking isEnabled.
        if (!module.isEnabled()) {
            java.util.Map<String, String> replacements = java.util.Map.of("minigame", minigameName);
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.minigame_disabled", replacements));
            return;
        }
        
        Player targetPlayer = null;
        JsonObject params = new JsonObject();
        String playerName = null;
        
        // The module is given a player name. A player who runs the command is the target; from the
        // console the target is whichever online player the collection's iterator yields first,
        // and with nobody online the start is abandoned before the module is called.
        if (sender instanceof Player) {
            targetPlayer = (Player) sender;
            playerName = targetPlayer.getName();
        } else {
            Collection<? extends Player> onlinePlayers = plugin.getServer().getOnlinePlayers();
            if (onlinePlayers.isEmpty()) {
                sender.sendMessage(ChatColor.RED + "No players online! Cannot start minigame.");
                return;
            }
            targetPlayer = onlinePlayers.iterator().next();
            playerName = targetPlayer.getName();
        }
        
        // The "player" property is added only for a non-empty name, so the module receives an
        // empty object otherwise.
        if (playerName != null && !playerName.isEmpty()) {
            params.addProperty("player", playerName);
        }
        
        // The action string "create" is what starts a game in the module; the reply is judged only
        // by the fields of the returned JSON.
        JsonObject result = module.handleWebhook("create", params);
        
        // A result with no "success" field counts as a failure, the same as "success": false.
        if (result.has("success") && result.get("success").getAsBoolean()) {
            java.util.Map<String, String> replacements = java.util.Map.of("minigame", minigameName);
            sender.sendMessage(ChatColor.GREEN + plugin.getLanguageManager().getMessage("core.command.minigame_started", replacements));
        } else {
            // The module's own "message" is shown when present; otherwise the fixed text "Unknown
            // error" fills the error placeholder.
            String message = result.has("message") ? result.get("message").getAsString() : "Unknown error";
            java.util.Map<String, String> replacements = java.util.Map.of("error", message);
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.minigame_start_failed", replacements));
        }
    }
    
    /**
     * Stop a specific minigame addon.
     */
    private void handleStopMinigame(CommandSender sender, String minigameName) {
        // The module lookup and the not-found reply are the same as in handleStartMinigame.
        MinigameModule module = plugin.getModuleManager().getModule(minigameName);
        
        if (module == null) {
            java.util.Map<String, String> replacements = java.util.Map.of("minigame", minigameName);
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.minigame_not_found", replacements));
            String availableList = plugin.getModuleManager().getLoadedModules().stream()
                .collect(Collectors.joining(", "));
            java.util.Map<String, String> availableReplacements = java.util.Map.of("list", availableList);
            sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.minigame_available", availableReplacements));
            return;
        }
        
        JsonObject params = new JsonObject();
        // "stop" is sent with an empty parameter object, because stopping needs no player.
        JsonObject result = module.handleWebhook("stop", params);
        
        if (result.has("success") && result.get("success").getAsBoolean()) {
            java.util.Map<String, String> replacements = java.util.Map.of("minigame", minigameName);
            sender.sendMessage(ChatColor.GREEN + plugin.getLanguageManager().getMessage("core.command.minigame_stopped", replacements));
        } else {
            String message = result.has("message") ? result.get("message").getAsString() : "Unknown error";
            java.util.Map<String, String> replacements = java.util.Map.of("error", message);
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.minigame_stop_failed", replacements));
        }
    }
    
    /**
     * Pause or resume a specific minigame addon.
     */
    private void handlePauseMinigame(CommandSender sender, String minigameName) {
        // The lookup and not-found handling are the same as for start and stop.
        MinigameModule module = plugin.getModuleManager().getModule(minigameName);
        
        if (module == null) {
            java.util.Map<String, String> replacements = java.util.Map.of("minigame", minigameName);
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.minigame_not_found", replacements));
            String availableList = plugin.getModuleManager().getLoadedModules().stream()
                .collect(Collectors.joining(", "));
            java.util.Map<String, String> availableReplacements = java.util.Map.of("list", availableList);
            sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.minigame_available", availableReplacements));
            return;
        }
        
        JsonObject params = new JsonObject();
        // The single action "pauseresume" is sent both to pause and to resume. The module decides
        // which of the two applies, and the success reply always uses the "paused" message key.
        JsonObject result = module.handleWebhook("pauseresume", params);
        
        if (result.has("success") && result.get("success").getAsBoolean()) {
            java.util.Map<String, String> replacements = java.util.Map.of("minigame", minigameName);
            sender.sendMessage(ChatColor.GREEN + plugin.getLanguageManager().getMessage("core.command.minigame_paused", replacements));
        } else {
            // A failure here is shown in yellow as "pause not supported", with "Pause not
            // supported" as the fallback text when the module gives no message.
            String message = result.has("message") ? result.get("message").getAsString() : "Pause not supported";
            java.util.Map<String, String> replacements = java.util.Map.of("message", message);
            sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.minigame_pause_not_supported", replacements));
        }
    }
    
    /**
     * Restart stops and starts the server without checking whether it was running. The 500 ms
     * sleep runs on the thread that called the command, between the stop and the next start.
     */
    private void handleRestart(CommandSender sender) {
        plugin.stopWebhookServer();
        try {
            Thread.sleep(500); // Wait a bit before restarting
        } catch (InterruptedException e) {
            // On interrupt the flag is set again so callers can still see it, and the restart goes
            // on to start without the rest of the pause.
            Thread.currentThread().interrupt();
        }
        plugin.startWebhookServer();
        // Success is judged by the server state after the start, so a start that failed is
        // reported as "not running".
        if (plugin.isWebhookServerRunning()) {
            sender.sendMessage(ChatColor.GREEN + plugin.getLanguageManager().getMessage("core.command.webhook_restarted"));
        } else {
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.webhook_not_running"));
        }
    }
    
    private void handleStatus(CommandSender sender) {
        boolean running = plugin.isWebhookServerRunning();
        String host = plugin.getConfig().getString("webhook.host", "0.0.0.0");
        int port = plugin.getConfig().getInt("webhook.port", 8808);
        String path = plugin.getConfig().getString("webhook.path", "/webhook");
        
        sender.sendMessage(ChatColor.GOLD + plugin.getLanguageManager().getMessage("core.command.status_title"));
        // The color code is stored inside the status text itself, so the word keeps its green or
        // red color within the surrounding yellow line.
        String statusText = running ? ChatColor.GREEN + plugin.getLanguageManager().getMessage("core.command.status_running") : 
                                     ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.status_stopped");
        java.util.Map<String, String> statusReplacements = java.util.Map.of("status", statusText);
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.status_status", statusReplacements));
        java.util.Map<String, String> hostReplacements = java.util.Map.of("host", host);
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.status_host", hostReplacements));
        java.util.Map<String, String> portReplacements = java.util.Map.of("port", String.valueOf(port));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.status_port", portReplacements));
        // The path is normalised so the URL always has exactly the slash it needs between the port
        // and the path.
        String normalisedPath = this.normalisePath(path);
        java.util.Map<String, String> urlReplacements = java.util.Map.of("url", "http://" + host + ":" + port + normalisedPath);
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.status_url", urlReplacements));
    }
    

    /**
     * Shows the API key and whether the API manager reports it verified; both values are read once
     * at the start, so all lines describe the same state.
     */
    private void handleAPIKey(CommandSender sender) {
        String apiKey = plugin.getAPIManager().getAPIKey();
        boolean verified = plugin.getAPIManager().isVerified();
        
        sender.sendMessage(ChatColor.GOLD + plugin.getLanguageManager().getMessage("core.command.apikey_title"));
        java.util.Map<String, String> keyReplacements = java.util.Map.of("{key}", apiKey);
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.apikey_key", keyReplacements));
        String verifiedText = verified ? ChatColor.GREEN + plugin.getLanguageManager().getMessage("core.command.apikey_yes") : 
                                         ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.apikey_no");
        java.util.Map<String, String> verifiedReplacements = java.util.Map.of("status", verifiedText);
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.apikey_verified", verifiedReplacements));
        
        // The instruction on where to enter the key is added only while the key is not verified.
        if (!verified) {
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.apikey_enter_in_tiktory"));
        }
    }
    
    /**
     * Lists each loaded module in green when enabled and red when disabled.
     */
    private void handleModules(CommandSender sender) {
        List<String> modules = plugin.getModuleManager().getLoadedModules();
        
        sender.sendMessage(ChatColor.GOLD + plugin.getLanguageManager().getMessage("core.command.modules_title"));
        
        if (modules.isEmpty()) {
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.modules_none"));
            // The hint about an unverified API key appears only when no modules are loaded,
            // because that is the case it explains.
            if (!plugin.getAPIManager().isVerified()) {
                sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.modules_api_not_verified"));
            }
        } else {
            for (String moduleName : modules) {
                // Each name is looked up again to get its details; a name that returns no module
                // is skipped without a line.
                MinigameModule module = plugin.getModuleManager().getModule(moduleName);
                if (module != null) {
                    ChatColor statusColor = module.isEnabled() ? ChatColor.GREEN : ChatColor.RED;
                    // An enabled module prints as "• Name v1.2" and a disabled one in red as "•
                    // Name v1.2 (disabled)".
                    sender.sendMessage(statusColor + "• " + module.getName() + 
                                     ChatColor.GRAY + " v" + module.getVersion() +
                                     (module.isEnabled() ? "" : " (disabled)"));
                }
            }
        }
    }
    
    /**
     * Loading modules requires a verified API key; without one, two lines explain the block and
     * loadModules is not called.
     */
    private void handleLoadModules(CommandSender sender) {
        if (!plugin.getAPIManager().isVerified()) {
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.modules_reload_api_not_verified"));
            sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.modules_reload_enter_key"));
            return;
        }
        
        // The success message follows loadModules regardless of how many modules it loaded.
        plugin.getModuleManager().loadModules();
        sender.sendMessage(ChatColor.GREEN + plugin.getLanguageManager().getMessage("core.command.modules_reloaded"));
    }
    
    /**
     * Handle language command.
     */
    private void handleLanguage(CommandSender sender, String language) {
        // A null or empty argument prints the current language and the usage help instead of
        // changing anything.
        if (language == null || language.isEmpty()) {
            // Show current language and available languages
            String currentLang = plugin.getLanguageManager().getCurrentLanguage();
            java.util.Map<String, String> replacements = java.util.Map.of("language", currentLang);
            sender.sendMessage(ChatColor.GOLD + plugin.getLanguageManager().getMessage("core.command.language_title"));
            sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.language_current", replacements));
            sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.language_available"));
            sender.sendMessage(ChatColor.GRAY + plugin.getLanguageManager().getMessage("core.command.language_usage"));
            return;
        }
        
        // Validate language
        String[] supportedLanguages = {"DE", "EN", "ES", "FR", "IT"};
        // The code is uppercased before it is checked, so "de" becomes "DE" and passes, while "pt"
        // becomes "PT", matches none of the five entries and is rejected.
        String langUpper = language.toUpperCase();
        boolean isValid = false;
        for (String lang : supportedLanguages) {
            if (lang.equals(langUpper)) {
                isValid = true;
                break;
            }
        }
        
        if (!isValid) {
            // The error repeats the code exactly as typed, not the uppercased form.
            java.util.Map<String, String> replacements = java.util.Map.of("language", language);
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.language_invalid", replacements));
            sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.language_available"));
            return;
        }
        
        // setLanguage reports success as a boolean; only the uppercased code is passed on, so the
        // language manager receives one of the five listed codes.
        if (plugin.getLanguageManager().setLanguage(langUpper)) {
            java.util.Map<String, String> replacements = java.util.Map.of("language", langUpper);
            sender.sendMessage(ChatColor.GREEN + plugin.getLanguageManager().getMessage("core.command.language_changed", replacements));
        } else {
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.language_change_failed"));
        }
    }
    
    /**
     * Handle resourcepack command - send resourcepack to player.
     */
    private void handleResourcePack(CommandSender sender) {
        // Only a player can receive a resource pack, so other senders are refused first.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.resourcepack_player_only"));
            return;
        }
        
        Player player = (Player) sender;
        ResourcePackManager resourcePackManager = plugin.getResourcePackManager();
        
        // The manager can be absent, so it is checked before any method is called on it.
        if (resourcePackManager == null) {
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.resourcepack_manager_not_available"));
            return;
        }
        
        File resourcePackFile = resourcePackManager.getResourcePackFile();
        // The pack file must exist before any URL is looked up or any generation is attempted.
        if (resourcePackFile == null || !resourcePackFile.exists()) {
            sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.resourcepack_file_not_found"));
            return;
        }
        
        String resourcePackUrl = resourcePackManager.getResourcePackServerUrl();
        // An empty or missing URL triggers one call to generateResourcePackFromAPI, then the URL
        // is read again. If it is still empty the command gives up after that single attempt, with
        // no retry.
        if (resourcePackUrl == null || resourcePackUrl.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.resourcepack_server_starting"));
            resourcePackManager.generateResourcePackFromAPI();
            resourcePackUrl = resourcePackManager.getResourcePackServerUrl();
            if (resourcePackUrl == null || resourcePackUrl.isEmpty()) {
                sender.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("core.command.resourcepack_server_start_failed"));
                return;
            }
        }
        
        // The "sent" message follows the call to sendResourcePack directly; no result is checked.
        resourcePackManager.sendResourcePack(player, resourcePackUrl);
        sender.sendMessage(ChatColor.GREEN + plugin.getLanguageManager().getMessage("core.command.resourcepack_sent"));
    }
    
    /**
     * Prints one line per subcommand, in the same order as the first-argument tab completions.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + plugin.getLanguageManager().getMessage("core.command.help_title"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_usage"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_start"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_start_minigame"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_stop"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_stop_minigame"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_pause"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_restart"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_status"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_reload"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_apikey"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_modules"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_loadmodules"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_resourcepack"));
        sender.sendMessage(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("core.command.help_language"));
    }
    
    /**
     * A null or blank path becomes "/webhook"; otherwise surrounding spaces are trimmed and a
     * leading slash is added if missing, so " hooks " becomes "/hooks" while "/webhook" stays
     * unchanged.
     */
    private String normalisePath(String path) {
        if (path == null || path.isBlank()) {
            return "/webhook";
        }
        String trimmed = path.trim();
        return trimmed.startsWith("/") ? trimmed : "/" + trimmed;
    }
    
    /**
     * Suggestions depend on how many arguments have been typed: subcommands for the first, module
     * names or language codes for the second, and nothing beyond that.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // This list matches the cases handled in onCommand.
        if (args.length == 1) {
            // First argument: main commands
            completions.add("start");
            completions.add("stop");
            completions.add("pause");
            completions.add("restart");
            completions.add("status");
            completions.add("reload");
            completions.add("apikey");
            completions.add("modules");
            completions.add("loadmodules");
            completions.add("resourcepack");
            completions.add("language");
            completions.add("help");
        } else if (args.length == 2) {
            // Second argument: context-dependent completions
            String firstArg = args[0].toLowerCase();
            // Module names are suggested for the three subcommands that take a module name, read
            // from the module manager at the moment of completion.
            if (firstArg.equals("start") || firstArg.equals("stop") || firstArg.equals("pause")) {
                // Suggest loaded module/minigame names
                completions.addAll(plugin.getModuleManager().getLoadedModules());
            } else if (firstArg.equals("language")) {
                // Suggest supported language codes
                completions.add("DE");
                completions.add("EN");
                completions.add("ES");
                completions.add("FR");
                completions.add("IT");
            }
        }
        
        // Filter based on current input
        String current = args[args.length - 1].toLowerCase();
        return completions.stream()
            .filter(s -> s.toLowerCase().startsWith(current))
            .collect(Collectors.toList());
    }
}
