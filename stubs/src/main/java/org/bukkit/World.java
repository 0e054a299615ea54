// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit;

/**
 * Named in ProtocolLib's ProtocolManager, so the stand-in's refusing manager needs the type to exist.
 */
public interface World {
}
