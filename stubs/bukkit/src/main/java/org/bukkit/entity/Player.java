/* Stand-in for the Bukkit API (stubs/bukkit): a player, who reads chat on the server's output. */
package org.bukkit.entity;

import java.util.HexFormat;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private Scoreboard scoreboard;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getPlayerExact(name) == this;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public void setResourcePack(String url) {
        setResourcePack(url, null);
    }

    public void setResourcePack(String url, byte[] hash) {
        // The pack is only printed to the server's output; Bukkit sends it to the player's client.
        server.print("[" + name + "] resource pack " + url + " sha1=" + (hash == null ? "none" : HexFormat.of().formatHex(hash)));
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }
}
