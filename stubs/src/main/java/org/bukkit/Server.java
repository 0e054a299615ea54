// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * An interface, as ProtocolLib expects when it looks at the running server.
 */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ScoreboardManager getScoreboardManager();

    /**
     * Bukkit declares this as Collection<? extends Player>.
     */
    Collection<Player> getOnlinePlayers();

    Player getPlayer(UUID playerId);
}
