/*
 * Lets a player check their own stealth progress with a single progress argument, and offers that
 * word as the only tab completion. Unlocked players get fixed instructions. Everyone else gets the
 * configured progress template with progress, target and remaining time filled in.
 */
package games.dmg.spigotstealth;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class StealthCommand implements CommandExecutor, TabCompleter {
    private final StealthStateManager stateManager;
    private final QualifyingInvisibilityService progression;
    private final StealthSettings settings;

    public StealthCommand(
        StealthStateManager stateManager,
        QualifyingInvisibilityService progression,
        StealthSettings settings
    ) {
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.progression = Objects.requireNonNull(progression, "progression");
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    @Override
    public List<String> onTabComplete(
        CommandSender sender,
        Command command,
        String label,
        String[] arguments
    ) {
        // Offers progress for any case-insensitive prefix of it, including an empty first
        // argument.
        if (arguments.length == 1 && "progress".startsWith(arguments[0].toLowerCase(Locale.ROOT))) {
            return List.of("progress");
        }
        return List.of();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        // Console and other non-player senders have no personal progress to show.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can check personal stealth progress.");
            return true;
        }
        // Requires exactly one argument, matched without regard to case.
        if (arguments.length != 1 || !"progress".equals(arguments[0].toLowerCase(Locale.ROOT))) {
            sender.sendMessage("Usage: /" + label + " progress");
            return true;
        }
        PlayerStealthState state = stateManager.snapshot().player(player.getUniqueId());
        long accumulated = progression.currentAccumulatedMillis(player.getUniqueId());
        // Unlocked players get these fixed lines rather than the progress template.
        if (state.unlocked()) {
            player.sendMessage("Stealth is unlocked.");
            player.sendMessage("Drink an invisibility potion and log out while invisible to conceal your next login.");
            return true;
        }
        long target = settings.unlockThreshold().toMillis();
        // Clamped at zero, so progress past the target shows 0s remaining: 9h against 8h gives 0s,
        // while 6h gives 2h.
        long remaining = Math.max(0, target - accumulated);
        // Each placeholder is replaced literally wherever it occurs, and a template that lacks one
        // is left unchanged in that spot.
        String message = settings.progressMessage()
            .replace("{progress}", StealthProgressFormatter.duration(accumulated))
            .replace("{target}", StealthProgressFormatter.duration(target))
            .replace("{remaining}", StealthProgressFormatter.duration(remaining));
        player.sendMessage(message);
        return true;
    }
}
