/*
 * Turns one panel request, already parsed into a JSON object, into a JSON answer. It runs the
 * request as a task on the server's main thread through the Bukkit scheduler, and the calling
 * thread blocks until that task completes or fails. Requests that carry a "minigame" field go to
 * the module manager together with their action and params. All other requests are answered here,
 * from the plugin version and module list, by dispatching a console command, or by asking the
 * module manager to download a module.
 */
package com.tortadex.webhook.handlers;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.MinigameModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

/**
 * Führt die Aktionen aus, die das Panel an den Webhook sendet
 */
public class ActionHandler {
    
    private final MinecraftWebhookPlugin plugin;
    
    public ActionHandler(MinecraftWebhookPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Runs one request on the server's main thread and waits for its answer: a "minigame" request
     * goes to that module, otherwise "action" is status, command or download_module
     */
    public JsonObject handleAction(JsonObject request) {
        // The future carries the result or the exception from the main-thread task back to the
        // thread that called handleAction.
        CompletableFuture<JsonObject> answer = new CompletableFuture<>();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                // A missing "action" becomes the empty string, which falls to the default branch
                // and is reported as "Unknown action: ". A missing "params" becomes an empty
                // object, so params itself is never null, although a key inside it can still be
                // absent.
                String action = request.has("action") ? request.get("action").getAsString() : "";
                JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
                // A "minigame" field takes precedence over every action, "status" included, and
                // the module manager's answer is returned as it is.
                if (request.has("minigame")) {
                    answer.complete(plugin.getModuleManager().handleMinigameWebhook(request.get("minigame").getAsString(), action, params));
                    return;
                }
                
                JsonObject result = new JsonObject();
                switch (action) {
                    case "status":
                        result.addProperty("success", true);
                        result.addProperty("version", plugin.getDescription().getVersion());
                        JsonArray modules = new JsonArray();
                        // Each loaded key is looked up again in the module manager so that its
                        // name, display name, version and enabled flag can be read into one entry
                        // of the "modules" array.
                        for (String moduleKey : plugin.getModuleManager().getLoadedModules()) {
                            MinigameModule module = plugin.getModuleManager().getModule(moduleKey);
                            JsonObject moduleInfo = new JsonObject();
                            moduleInfo.addProperty("name", module.getName());
                            moduleInfo.addProperty("displayName", module.getDisplayName());
                            moduleInfo.addProperty("version", module.getVersion());
                            moduleInfo.addProperty("enabled", module.isEnabled());
                            modules.add(moduleInfo);
                        }
                        result.add("modules", modules);
                        break;
                    case "command":
                        // success mirrors the boolean that dispatchCommand returns. Gson's get
                        // returns null for a missing "command", so getAsString then throws and the
                        // catch below handles it.
                        result.addProperty("success", plugin.getServer().dispatchCommand(
                            plugin.getServer().getConsoleSender(), params.get("command").getAsString()));
                        break;
                    case "download_module":
                        // success is the boolean from downloadModule, and both "url" and "name"
                        // must be present in params for this branch to get that far.
                        result.addProperty("success", plugin.getModuleManager().downloadModule(
                            params.get("url").getAsString(), params.get("name").getAsString()));
                        break;
                    default:
                        result.addProperty("success", false);
                        result.addProperty("message", "Unknown action: " + action);
                        break;
                }
                answer.complete(result);
            } catch (Exception e) {
                // Completing exceptionally makes join() rethrow the exception on the waiting
                // thread, wrapped in a CompletionException, and WebhookServer answers that with
                // status 500.
                answer.completeExceptionally(e);
            }
        });
        // join blocks the HTTP thread until the main thread has run the task. If this method were
        // called on the main thread itself, it would wait on a task that cannot start until that
        // thread is free.
        return answer.join();
    }
}
