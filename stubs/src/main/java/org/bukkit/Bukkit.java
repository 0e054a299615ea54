// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit;

/**
 * ProtocolLib finds the running server here.
 */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        // Bukkit throws once a server is set; this stub simply replaces it.
        Bukkit.server = server;
    }
}
