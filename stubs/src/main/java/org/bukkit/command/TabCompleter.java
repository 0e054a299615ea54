// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] arguments);
}
