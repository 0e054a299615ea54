// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.StandInServer;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(StandInServer server) {
        this.server = server;
    }

    public void addPlugin(JavaPlugin plugin) {
        plugins.add(plugin);
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException exception) {
                server.log(Level.SEVERE, "Error while enabling " + plugin.getName() + ": " + exception);
                disablePlugin(plugin);
            }
        }
    }

    public void disablePlugins() {
        plugins.forEach(this::disablePlugin);
    }

    /**
     * Runs onDisable, then drops the plug-in's handlers and tasks.
     */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException exception) {
            server.log(Level.SEVERE, "Error while disabling " + plugin.getName() + ": " + exception);
        }
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, while Bukkit also registers private handler methods;
        // unlike Bukkit, a disabled plug-in is not refused and a method with a bad signature
        // raises no error.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(plugin, listener, method, annotation.priority()));
            }
        }
    }

    /**
     * Calls the handlers in priority order. What a handler throws is logged, not rethrown, so the
     * other handlers still run.
     */
    public void callEvent(Event event) {
        handlers.stream()
            .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
            .sorted(Comparator.comparing(RegisteredHandler::priority))
            .forEach(handler -> {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException exception) {
                    server.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName() + ": " + exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            });
    }

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }
}
