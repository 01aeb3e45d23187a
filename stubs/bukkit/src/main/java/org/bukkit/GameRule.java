/* Stand-in for the Bukkit API (stubs/bukkit): a typed world game rule. */
package org.bukkit;

public final class GameRule<T> {

    public static final GameRule<Boolean> SEND_COMMAND_FEEDBACK = new GameRule<>();

    private GameRule() {
    }
}
