/* Stand-in for the Bukkit API (stubs/bukkit): where an objective is shown. */
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
