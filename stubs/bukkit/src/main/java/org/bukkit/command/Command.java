/* Stand-in for the Bukkit API (stubs/bukkit): a command, as handed to executors. */
package org.bukkit.command;

public class Command {
}
