// Stand-in for the Minecraft server: no world and no network. It loads plug-ins from their
// plugin.yml, keeps the online players, runs one main thread at 20 ticks a second and prints what
// each player is sent, join and quit messages and the log. ServerConsole drives it from standard
// input; tests call the same methods.
package org.bukkit;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.stream.Stream;

import com.comphenix.protocol.ProtocolLibStandIn;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class StandInServer implements Server {
    /**
     * A server takes commands once it has started; these ticks give plug-ins time to finish what
     * they began in onEnable.
     */
    private static final long STARTUP_TICKS = 20L;

    private final Path folder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public StandInServer(Path folder) {
        this.folder = folder;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID playerId) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(playerId)).findFirst().orElse(null);
    }

    public Path getPluginsFolder() {
        return folder.resolve("plugins");
    }

    /**
     * Loads each jar in plugins/, reading plugin.yml and config.yml from that jar alone.
     */
    public void loadPlugins() throws IOException, InvalidConfigurationException, ReflectiveOperationException {
        Files.createDirectories(getPluginsFolder());
        List<Path> jars;
        try (Stream<Path> files = Files.list(getPluginsFolder())) {
            jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            URLClassLoader classes = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
            pluginManager.addPlugin(JavaPlugin.load(this, classes, classes::findResource));
        }
    }

    /**
     * Loads the plug-in whose plugin.yml comes first on the class path.
     */
    public void loadPlugin(ClassLoader classes)
            throws IOException, InvalidConfigurationException, ReflectiveOperationException {
        pluginManager.addPlugin(JavaPlugin.load(this, classes, classes::getResource));
    }

    public void register(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    /**
     * Sets up ProtocolLib as its own plug-in would, enables the plug-ins on the main thread and
     * returns once the server has started.
     */
    public void start() throws InterruptedException {
        Bukkit.setServer(this);
        ProtocolLibStandIn.setUp();
        scheduler.start();
        scheduler.runOnMainThread(pluginManager::enablePlugins);
        scheduler.waitTicks(STARTUP_TICKS);
        print("Done");
    }

    public void stop() throws InterruptedException {
        scheduler.runOnMainThread(pluginManager::disablePlugins);
        scheduler.shutdown();
        print("Server stopped");
    }

    public void waitTicks(long ticks) throws InterruptedException {
        scheduler.waitTicks(ticks);
    }

    /**
     * The player of that name, known from now on even while offline.
     */
    public Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(name, this::print));
    }

    public Player onlinePlayer(String name) {
        Player player = player(name);
        if (!player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    public CommandSender console() {
        return console;
    }

    public void op(String name) {
        player(name).setOp(true);
        print(name + " is now an operator");
    }

    public void join(String name) {
        scheduler.runOnMainThread(() -> {
            Player player = player(name);
            if (player.isOnline()) {
                throw new IllegalArgumentException(name + " is already online");
            }
            player.setOnline(true);
            PlayerJoinEvent event = new PlayerJoinEvent(player, player.getName() + " joined the game");
            pluginManager.callEvent(event);
            if (event.getJoinMessage() != null) {
                print(event.getJoinMessage());
            }
        });
    }

    /**
     * The player is still online while the quit event runs, as on a server.
     */
    public void quit(String name) {
        scheduler.runOnMainThread(() -> {
            Player player = onlinePlayer(name);
            PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
            pluginManager.callEvent(event);
            player.setOnline(false);
            print(event.getQuitMessage());
        });
    }

    public void respawn(String name) {
        scheduler.runOnMainThread(() -> pluginManager.callEvent(new PlayerRespawnEvent(onlinePlayer(name))));
    }

    public void effect(String name, EntityPotionEffectEvent.Cause cause, EntityPotionEffectEvent.Action action) {
        scheduler.runOnMainThread(() -> pluginManager.callEvent(
            new EntityPotionEffectEvent(onlinePlayer(name), PotionEffectType.INVISIBILITY, cause, action)));
    }

    /**
     * Runs a command line such as "stealth progress", without its slash.
     */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        scheduler.runOnMainThread(() -> {
            if (command == null) {
                sender.sendMessage("Unknown command /" + words[0]);
            } else {
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        });
    }

    /**
     * Completions for the last word of a command line; a trailing space starts a new word.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || words.length < 2) {
            return List.of();
        }
        return scheduler.callOnMainThread(() ->
            command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    /**
     * One line per online player, marking those whose name tag a team hides.
     */
    public List<String> who() {
        return scheduler.callOnMainThread(() -> getOnlinePlayers().stream()
            .map(player -> player.getName() + (nameTagHidden(player) ? " (name tag hidden)" : ""))
            .sorted()
            .toList());
    }

    private boolean nameTagHidden(Player player) {
        return scoreboardManager.getMainScoreboard().getTeams().stream()
            .anyMatch(team -> team.hasEntry(player.getName())
                && team.getOption(Team.Option.NAME_TAG_VISIBILITY) == Team.OptionStatus.NEVER);
    }

    public void log(Level level, String message) {
        print("[" + level.getName() + "] " + message);
    }

    public synchronized void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /**
     * Every line printed so far.
     */
    public List<String> output() {
        return List.copyOf(output);
    }
}
