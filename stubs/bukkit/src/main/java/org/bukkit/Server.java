/*
 * Stand-in for the Minecraft server (stubs/bukkit). Run from a server folder whose plugins/ holds
 * plug-in jars: `java -jar bukkit-standin.jar`. It loads and enables each jar, ticks the main
 * thread 20 times a second, has one world named "world", and reads console lines from standard
 * input: a command as the console, `join <name>`, `quit <name>`, `as <name> <command line>`,
 * `tab <command line>`, `board <name>`, and `stop` (or the end of input) to disable the plug-ins
 * and exit. Everything it shows goes to one output, with colour codes left out.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class Server {

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final List<World> worlds = List.of(new World("world"));
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final CommandSender console = this::print;
    private volatile Thread mainThread;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.getPluginManager().loadPlugin(jar);
        }
        server.startTicking();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.console(line);
        }
        server.shutdown();
        System.exit(0);
    }

    /** Runs the main thread: a tick every 50 ms until shutdown. */
    public void startTicking() {
        Thread thread = new Thread(() -> {
            while (mainThread == Thread.currentThread()) {
                scheduler.tick();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Server thread");
        thread.setDaemon(true);
        mainThread = thread;
        thread.start();
    }

    /** Runs ticks on the calling thread, for a server whose main thread is not running. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** Disables the plug-ins on the main thread, then stops it. */
    public void shutdown() throws InterruptedException {
        onMainThread(pluginManager::disablePlugins);
        Thread thread = mainThread;
        mainThread = null;
        if (thread != null) {
            thread.join();
        }
        scheduler.shutdown();
    }

    /** Handles one console line on the main thread, as the console reader does. */
    public void console(String line) {
        onMainThread(() -> handleLine(line));
    }

    private void onMainThread(Runnable work) {
        if (mainThread == null || mainThread == Thread.currentThread()) {
            work.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                work.run();
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    private void handleLine(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                if (getPlayerExact(rest) == null) {
                    Player player = new Player(this, rest);
                    players.add(player);
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                }
            }
            case "quit" -> players.remove(getPlayerExact(rest));
            case "as" -> {
                String[] target = rest.split(" ", 2);
                Player player = getPlayerExact(target[0]);
                if (player == null) {
                    print("No player online named " + target[0]);
                } else {
                    dispatchCommand(player, target.length > 1 ? target[1] : "");
                }
            }
            case "tab" -> print(String.join(" ", tabComplete(rest)));
            case "board" -> printBoard(rest);
            default -> dispatchCommand(console, line);
        }
    }

    /** Runs a command line; false when no enabled plug-in has that command. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    private List<String> tabComplete(String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (words.length < 2 || command == null || !(command.getExecutor() instanceof TabCompleter completer)) {
            return List.of();
        }
        return completer.onTabComplete(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void printBoard(String name) {
        Player player = getPlayerExact(name);
        Scoreboard board = player == null ? null : player.getScoreboard();
        Objective sidebar = board == null ? null : board.getObjective(DisplaySlot.SIDEBAR);
        if (sidebar == null) {
            print("No sidebar shown to " + name);
            return;
        }
        print(sidebar.getDisplayName());
        board.getEntries().stream()
            .sorted(Comparator.comparingInt((String entry) -> sidebar.getScore(entry).getScore()).reversed())
            .forEach(entry -> {
                Team team = board.getEntryTeam(entry);
                print(team == null ? entry : team.getPrefix() + entry + team.getSuffix());
            });
    }

    /** Prints a line of output, leaving out colour codes. */
    public void print(String text) {
        out.println(text.replaceAll("\u00A7.?", ""));
    }

    public Player getPlayerExact(String name) {
        return players.stream().filter(player -> player.getName().equals(name)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public File getWorldContainer() {
        return folder;
    }
}
