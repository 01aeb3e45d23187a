/*
 * Stand-in for the Bukkit API (stubs/bukkit): loads plug-ins from their plugin.yml, enables and
 * disables them, and hands events to the @EventHandler methods of their listeners.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<Listener, JavaPlugin> listeners = new ConcurrentHashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads the plug-in in a jar or classes folder and enables it. */
    public JavaPlugin loadPlugin(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, Server.class.getClassLoader());
        PluginDescriptionFile description;
        // Without a plugin.yml the reader fails with a NullPointerException, where Bukkit throws
        // an InvalidDescriptionException.
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.getWorldContainer(), "plugins/" + description.getName()));
        plugins.add(plugin);
        // Enabling follows at once; Bukkit's loadPlugin only loads and leaves that to
        // enablePlugin.
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            plugin.getLogger().severe("Error enabling " + description.getName() + ": " + e);
            e.printStackTrace();
            disablePlugin(plugin);
        }
        return plugin;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.put(listener, plugin);
    }

    /**
     * Takes any object and calls matching handlers in no set order; Bukkit wants an Event and
     * orders handlers by priority.
     */
    public void callEvent(Object event) {
        for (Listener listener : listeners.keySet()) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (plugins.remove(plugin)) {
            try {
                plugin.onDisable();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            server.getScheduler().cancelTasks(plugin);
            listeners.values().removeIf(owner -> owner == plugin);
        }
    }

    public void disablePlugins() {
        plugins.forEach(this::disablePlugin);
    }

    /** The command of that name among the enabled plug-ins, or null. */
    public PluginCommand getCommand(String name) {
        return plugins.stream().map(plugin -> plugin.getCommand(name)).filter(command -> command != null).findFirst().orElse(null);
    }
}
