/*
 * Shows the unlock title and chat message to a player, found by id, on the main thread through the
 * supplied scheduler hop.
 */
package games.dmg.spigotstealth;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.entity.Player;

public final class BukkitUnlockNotifier implements Consumer<UUID> {

    private final Function<UUID, Player> playerLookup;
    private final Consumer<Runnable> mainThread;
    private final String chatMessage;

    public BukkitUnlockNotifier(
            Function<UUID, Player> playerLookup,
            Consumer<Runnable> mainThread,
            String chatMessage
    ) {
        this.playerLookup = Objects.requireNonNull(playerLookup, "playerLookup");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.chatMessage = Objects.requireNonNull(chatMessage, "chatMessage");
    }

    @Override
    public void accept(UUID playerId) {
        // The lookup happens inside the task, so a player who logged off before it runs is skipped
        // instead of messaged.
        mainThread.accept(() -> {
            Player player = playerLookup.apply(playerId);
            if (player == null || !player.isOnline()) {
                return;
            }
            // Title timings are in ticks: 10 to fade in, 100 shown, 20 to fade out.
            player.sendTitle("Stealth Unlocked", "Your identity can now be concealed", 10, 100, 20);
            player.sendMessage(chatMessage);
        });
    }
}
