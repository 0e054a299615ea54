// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] arguments);
}
