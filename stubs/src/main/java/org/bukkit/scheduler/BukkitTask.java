// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * A task waiting in the scheduler; a period of zero or less runs it once.
 */
public final class BukkitTask {
    /**
     * Unlike Bukkit's task, this one has no cancel method; only cancelTasks removes it.
     */
    final Plugin plugin;
    final Consumer<? super BukkitTask> body;
    final long period;
    long nextTick;

    BukkitTask(Plugin plugin, Consumer<? super BukkitTask> body, long nextTick, long period) {
        this.plugin = plugin;
        this.body = body;
        this.nextTick = nextTick;
        this.period = period;
    }
}
