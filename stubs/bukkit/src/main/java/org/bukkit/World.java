/* Stand-in for the Bukkit API (stubs/bukkit): a world, reduced to its name and game rules. */
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class World {

    private final String name;
    private final Map<GameRule<?>, Object> gameRules = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
        gameRules.put(GameRule.SEND_COMMAND_FEEDBACK, true);
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) gameRules.get(rule);
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }
}
