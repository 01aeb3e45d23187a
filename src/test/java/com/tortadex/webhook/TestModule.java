/*
 * A minigame module for the tests: it answers every webhook action with a JSON object that echoes
 * the action and whose success is false only for the action "fail". It logs each action with its
 * params, and each unload, to a shared static list that tests read afterwards. Its name "TestGame"
 * and version "2.0.0" are what status replies and update notices report.
 */
package com.tortadex.webhook;

import com.google.gson.JsonObject;
import com.tortadex.webhook.core.LanguageManager;
import com.tortadex.webhook.core.MinigameModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.FileConfiguration;

/** A module of the tests' own: it records each action it gets and answers it. */
public class TestModule implements MinigameModule {

    /**
     * Static, so tests can read what the loaded instance logged without holding it; entries look
     * like "create {"player":"Alice"}".
     */
    static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private boolean enabled = true;

    @Override
    public boolean onLoad(MinecraftWebhookPlugin plugin, FileConfiguration config, LanguageManager languageManager) {
        // Loading always succeeds and ignores its arguments.
        return true;
    }

    @Override
    public void onUnload() {
        CALLS.add("unload");
    }

    @Override
    public JsonObject handleWebhook(String action, JsonObject params) {
        CALLS.add(action + " " + params);
        JsonObject result = new JsonObject();
        result.addProperty("success", !action.equals("fail"));
        result.addProperty("action", action);
        return result;
    }

    @Override
    public String getName() {
        return "TestGame";
    }

    @Override
    public String getVersion() {
        return "2.0.0";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
