/*
 * Handles the admin command that shows, grants, resets and lists stealth state for other players,
 * and supplies its tab completions. Every path first checks the admin permission. The list
 * operation is parsed on its own, while status, grant and reset resolve the second argument to a
 * known player before dispatching. Grant and reset return at once and report later: their futures
 * complete off the command thread, so replies and audit lines are pushed through the mainThread
 * consumer. The unlock threshold is held only so status can print progress against it.
 */
package games.dmg.spigotstealth;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class StealthAdminCommand implements CommandExecutor, TabCompleter {
    /**
     * Both the command and tab completion check this node; without it, completion yields nothing
     * and the command replies with a refusal.
     */
    private static final String PERMISSION = "spigotstealth.admin";
    /**
     * First-argument completions, in the order they are offered.
     */
    private static final List<String> OPERATIONS = List.of("status", "grant", "reset", "list");

    private final StealthAdministrationService administration;
    private final KnownPlayerResolver resolver;
    /**
     * Receives each completion callback from grant and reset, so sender messages and audit lines
     * are sent only from inside it.
     */
    private final Consumer<Runnable> mainThread;
    private final Consumer<String> auditLog;
    private final Duration unlockThreshold;

    public StealthAdminCommand(
        StealthAdministrationService administration,
        KnownPlayerResolver resolver,
        Consumer<Runnable> mainThread,
        Consumer<String> auditLog,
        Duration unlockThreshold
    ) {
        this.administration = Objects.requireNonNull(administration, "administration");
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.unlockThreshold = Objects.requireNonNull(unlockThreshold, "unlockThreshold");
    }

    @Override
    public List<String> onTabComplete(
        CommandSender sender,
        Command command,
        String label,
        String[] arguments
    ) {
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        // With one argument, the operation names are filtered by the typed prefix, so "gr" yields
        // [grant] and an empty argument yields all four.
        if (arguments.length == 1) {
            return matching(OPERATIONS, arguments[0]);
        }
        // The lower-cased copy is used only for comparison; arguments[0] itself is left as typed.
        String operation = arguments[0].toLowerCase(Locale.ROOT);
        if (arguments.length == 2) {
            if (List.of("status", "grant", "reset").contains(operation)) {
                return resolver.completeNames(arguments[1]);
            }
            if ("list".equals(operation)) {
                return matching(List.of("unlocked"), arguments[1]);
            }
        }
        // Only reset takes a third word; any other position or operation falls through to no
        // suggestions.
        if (arguments.length == 3 && "reset".equals(operation)) {
            return matching(List.of("confirm"), arguments[2]);
        }
        return List.of();
    }

    /**
     * Only the prefix is lower-cased, so candidates must already be lower case; "CON" matches
     * "confirm".
     */
    private static List<String> matching(List<String> candidates, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        return candidates.stream().filter(candidate -> candidate.startsWith(normalized)).toList();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage("You do not have permission to administer Spigot Stealth.");
            // Returning true in every branch keeps Bukkit from printing the command's registered
            // usage text, because each branch sends its own reply.
            return true;
        }
        // list is handled before the length check below because it needs no player argument:
        // "list" takes one word and "list unlocked" takes two.
        if (arguments.length > 0 && "list".equalsIgnoreCase(arguments[0])) {
            if (arguments.length == 1) {
                List<String> names = administration.concealedOnlineNames();
                sender.sendMessage(names.isEmpty() ? "No players are currently concealed."
                    : "Currently concealed: " + String.join(", ", names));
                return true;
            }
            if (arguments.length == 2 && "unlocked".equalsIgnoreCase(arguments[1])) {
                List<String> names = administration.unlockedPlayerNames();
                sender.sendMessage(names.isEmpty() ? "No players have unlocked stealth."
                    : "Stealth unlocked: " + String.join(", ", names));
                return true;
            }
            sendUsage(sender, label);
            return true;
        }
        // Every remaining operation needs both an operation and a player, so anything shorter gets
        // the usage line.
        if (arguments.length < 2) {
            sendUsage(sender, label);
            return true;
        }
        String operation = arguments[0].toLowerCase(Locale.ROOT);
        // The player is resolved before the operation name is checked. An unknown operation
        // combined with an unknown name therefore reports the unknown player rather than usage.
        KnownPlayerResolver.Resolution resolution = resolver.resolve(arguments[1]);
        if (resolution.status() != KnownPlayerResolver.Status.FOUND) {
            sender.sendMessage(resolution.status() == KnownPlayerResolver.Status.AMBIGUOUS
                ? "That player name is ambiguous; use a UUID."
                : "Unknown player. Use an exact known name or UUID.");
            return true;
        }
        KnownPlayerResolver.KnownPlayer target = resolution.player();
        // Each case returns true, and an unrecognised operation falls through to usage.
        return switch (operation) {
            case "status" -> status(sender, target);
            case "grant" -> grant(sender, target);
            case "reset" -> reset(sender, label, arguments, target);
            default -> {
                sendUsage(sender, label);
                yield true;
            }
        };
    }

    private boolean status(CommandSender sender, KnownPlayerResolver.KnownPlayer target) {
        StealthAdministrationService.PlayerStatus status = administration.status(target.playerId());
        sender.sendMessage("Stealth status for " + displayName(target) + " (" + target.playerId() + "):");
        // For example, 9,000,000 ms of progress with an 8-hour threshold prints progress=2h
        // 30m/8h.
        sender.sendMessage("progress=" + StealthProgressFormatter.duration(status.accumulatedMillis())
            + "/" + StealthProgressFormatter.duration(unlockThreshold.toMillis())
            + " unlocked=" + yesNo(status.unlocked())
            + " prepared=" + yesNo(status.preparedLogin())
            + " concealed=" + yesNo(status.concealed())
            + " qualifying=" + yesNo(status.qualifyingNow()));
        return true;
    }

    private boolean grant(CommandSender sender, KnownPlayerResolver.KnownPlayer target) {
        CompletableFuture<StealthAdministrationService.ChangeResult> grant =
            administration.grant(target.playerId(), target.name());
        // whenComplete receives either a result or a failure, and the reply is handed to
        // mainThread rather than sent on the completing thread.
        grant.whenComplete((result, failure) -> mainThread.accept(() -> {
            // A failed save sends only the error reply and writes no audit line.
            if (failure != null) {
                sender.sendMessage("Unable to persist the stealth grant; check the server log.");
                return;
            }
            sender.sendMessage(result.changed()
                ? "Stealth unlock granted to " + displayName(target) + "."
                : displayName(target) + " already has the stealth unlock.");
            // The grant is audited whether or not it changed anything, and changed= tells the two
            // cases apart.
            auditLog.accept("stealthadmin grant administrator=" + sender.getName()
                + " target=" + target.playerId() + " changed=" + result.changed());
        }));
        // The method returns before the save finishes, so the sender hears the outcome later.
        return true;
    }

    private boolean reset(
        CommandSender sender,
        String label,
        String[] arguments,
        KnownPlayerResolver.KnownPlayer target
    ) {
        // A reset needs exactly three words ending in confirm, in any case. Otherwise nothing
        // changes, and the sender is shown the command to repeat, with the name or UUID exactly as
        // typed.
        if (arguments.length != 3 || !"confirm".equalsIgnoreCase(arguments[2])) {
            sender.sendMessage("Confirm the complete reset with /" + label
                + " reset " + arguments[1] + " confirm");
            return true;
        }
        // The service future completes when both the progress stop and the state save have
        // finished. A failure in either sends the error reply and skips the audit line.
        administration.reset(target.playerId(), target.name(), target.onlinePlayer())
            .whenComplete((ignored, failure) -> mainThread.accept(() -> {
                if (failure != null) {
                    sender.sendMessage("Unable to persist the stealth reset; check the server log.");
                    return;
                }
                sender.sendMessage("Stealth reset complete for " + displayName(target) + ".");
                auditLog.accept("stealthadmin reset administrator=" + sender.getName()
                    + " target=" + target.playerId());
            }));
        return true;
    }

    private static void sendUsage(CommandSender sender, String label) {
        sender.sendMessage("Usage: /" + label + " <status <player|uuid>|grant <player|uuid>|"
            + "reset <player|uuid> confirm|list [unlocked]>");
    }

    private static String displayName(KnownPlayerResolver.KnownPlayer player) {
        // Falls back to the UUID text when the known player has no name.
        return player.name() == null ? player.playerId().toString() : player.name();
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
