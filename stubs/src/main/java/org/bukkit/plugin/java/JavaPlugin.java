// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.StandInServer;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private StandInServer server;
    private String name;
    private Path dataFolder;
    private Function<String, URL> resources;
    private YamlConfiguration config;
    private volatile boolean enabled;

    /**
     * Reads plugin.yml through resources, which looks only in the plug-in's own jar or classes,
     * creates the main class and registers its commands with the server.
     */
    public static JavaPlugin load(StandInServer server, ClassLoader classes, Function<String, URL> resources)
            throws IOException, InvalidConfigurationException, ReflectiveOperationException {
        YamlConfiguration description = read(resources.apply("plugin.yml"));
        JavaPlugin plugin = Class.forName(description.getString("main"), true, classes)
            .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.name = description.getString("name");
        plugin.dataFolder = server.getPluginsFolder().resolve(plugin.name);
        plugin.resources = resources;
        plugin.logger.setUseParentHandlers(false);
        plugin.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.log(record.getLevel(), "[" + plugin.name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ConfigurationSection commandSection = description.getConfigurationSection("commands");
        for (String command : commandSection == null ? Set.<String>of() : commandSection.getKeys(false)) {
            // Only permission and usage are read for each command; aliases and description, which
            // Bukkit also reads, are ignored here.
            PluginCommand pluginCommand = new PluginCommand(command, plugin,
                commandSection.getString(command + ".permission"), commandSection.getString(command + ".usage"));
            plugin.commands.put(command, pluginCommand);
            server.register(pluginCommand);
        }
        return plugin;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * The flag changes before onEnable or onDisable runs, as on a server.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        logger.info((enabled ? "Enabling " : "Disabling ") + name);
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder.toFile();
    }

    public final Logger getLogger() {
        return logger;
    }

    public final PluginCommand getCommand(String command) {
        // Unlike Bukkit, which lower-cases the name and also tries the plug-in-prefixed form, this
        // stub matches the name exactly as written in plugin.yml.
        return commands.get(command);
    }

    /**
     * Copies the plug-in's config.yml into the data folder unless one is there already.
     */
    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) {
            return;
        }
        URL resource = resources.apply("config.yml");
        if (resource == null) {
            throw new IllegalArgumentException(name + " has no config.yml");
        }
        try (InputStream in = resource.openStream()) {
            Files.createDirectories(dataFolder);
            Files.copy(in, file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public YamlConfiguration getConfig() {
        // Unlike Bukkit, the config.yml bundled with the plug-in is not set as defaults, so a key
        // missing from the data folder's file reads as absent rather than falling back to the
        // bundled value.
        if (config == null) {
            config = new YamlConfiguration();
            Path file = dataFolder.resolve("config.yml");
            try {
                if (Files.exists(file)) {
                    config.loadFromString(Files.readString(file));
                }
            } catch (IOException | InvalidConfigurationException exception) {
                logger.severe("Cannot load " + file + ": " + exception.getMessage());
            }
        }
        return config;
    }

    private static YamlConfiguration read(URL resource) throws IOException, InvalidConfigurationException {
        if (resource == null) {
            throw new IOException("No plugin.yml");
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = resource.openStream()) {
            yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return yaml;
    }
}
