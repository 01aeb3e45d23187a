/* Stand-in for the Bukkit API (stubs/bukkit): the console or a player running a command. */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);
}
