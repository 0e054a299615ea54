// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * A command from plugin.yml. As on a server, its permission is checked before the executor runs,
 * and a false return shows the usage line.
 */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String permission;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, String permission, String usage) {
        super(name);
        this.owner = owner;
        this.permission = permission;
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public void execute(CommandSender sender, String label, String[] arguments) {
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot run /" + label + ": " + owner.getName() + " is disabled.");
        } else if (!permitted(sender)) {
            sender.sendMessage("You do not have permission to run /" + label + ".");
        } else if ((executor == null || !executor.onCommand(sender, this, label, arguments)) && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] arguments) {
        // Without a completer this stub gives no completions; Bukkit tries the executor, then
        // online player names.
        return owner.isEnabled() && permitted(sender) && completer != null
            ? completer.onTabComplete(sender, this, label, arguments)
            : List.of();
    }

    private boolean permitted(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }
}
