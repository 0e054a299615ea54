/*
 * Carries out admin operations on stored stealth state: reading one player's status, granting the
 * unlock, fully resetting a player, and listing unlocked or concealed players. Reads come from the
 * state manager's current snapshot plus live figures from the progression service. Writes go
 * through the state manager's update, whose future finishes when the new state is saved. Grant and
 * reset wrap that future so callers can report the outcome once saving is done.
 */
package games.dmg.spigotstealth;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

public final class StealthAdministrationService {
    private final StealthStateManager stateManager;
    private final QualifyingInvisibilityService progression;
    private final IdentityPresentation presentation;
    private final Consumer<UUID> unlockNotifier;
    /**
     * Supplies the current online players each time concealedOnlineNames runs.
     */
    private final Supplier<? extends Collection<? extends Player>> onlinePlayers;

    public StealthAdministrationService(
        StealthStateManager stateManager,
        QualifyingInvisibilityService progression,
        IdentityPresentation presentation,
        Consumer<UUID> unlockNotifier,
        Supplier<? extends Collection<? extends Player>> onlinePlayers
    ) {
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.progression = Objects.requireNonNull(progression, "progression");
        this.presentation = Objects.requireNonNull(presentation, "presentation");
        this.unlockNotifier = Objects.requireNonNull(unlockNotifier, "unlockNotifier");
        this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
    }

    /**
     * accumulatedMillis and qualifyingNow come from progression, while the other three flags come
     * from the stored snapshot.
     */
    public PlayerStatus status(UUID playerId) {
        PlayerStealthState player = stateManager.snapshot().player(playerId);
        return new PlayerStatus(
            progression.currentAccumulatedMillis(playerId),
            player.unlocked(),
            player.preparedLogin(),
            player.concealed(),
            progression.isQualifying(playerId)
        );
    }

    public CompletableFuture<ChangeResult> grant(UUID playerId, String playerName) {
        // The flag is set inside the update operation, which update applies before returning. It
        // is read after the save completes to decide whether to notify.
        AtomicBoolean changed = new AtomicBoolean();
        CompletableFuture<Void> saved = stateManager.update(state -> {
            PlayerStealthState player = state.player(playerId).withLastKnownName(playerName);
            // If the player is already unlocked, the state is still rewritten to record the latest
            // name, and changed stays false.
            if (player.unlocked()) {
                return state.withPlayer(player);
            }
            changed.set(true);
            // Keeps the accumulated progress and only sets the unlocked flag.
            return state.withPlayer(player.withProgress(player.accumulatedMillis(), true));
        });
        // Runs only after a successful save, so a failed save neither notifies nor yields a
        // result; the returned future fails instead.
        return saved.thenApply(ignored -> {
            if (changed.get()) {
                unlockNotifier.accept(playerId);
            }
            return new ChangeResult(changed.get());
        });
    }

    public CompletableFuture<Void> reset(UUID playerId, String playerName, Player onlinePlayer) {
        // Stopping progression and writing the cleared state start together, and neither waits for
        // the other.
        CompletableFuture<Void> stopped = progression.stop(playerId);
        CompletableFuture<Void> reset = stateManager.update(state -> {
            PlayerStealthState player = state.player(playerId);
            // The record is rebuilt with zero progress, three false flags and a null field. It
            // keeps only the id, the given name and the stored unknownFields.
            PlayerStealthState cleared = new PlayerStealthState(
                playerId,
                playerName,
                0,
                false,
                false,
                false,
                null,
                player.unknownFields()
            );
            return state.withPlayer(cleared);
        });
        // An online target is revealed immediately, without waiting for either future; offline
        // targets arrive as null.
        if (onlinePlayer != null) {
            presentation.reveal(onlinePlayer);
        }
        return CompletableFuture.allOf(stopped, reset);
    }

    /**
     * Each unlocked player is listed by last known name, or by UUID when that name is null or
     * blank, and the list is sorted without regard to case.
     */
    public List<String> unlockedPlayerNames() {
        return stateManager.snapshot().players().entrySet().stream()
            .filter(entry -> entry.getValue().unlocked())
            .map(entry -> {
                String name = entry.getValue().lastKnownName();
                return name == null || name.isBlank() ? entry.getKey().toString() : name;
            })
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .toList();
    }

    /**
     * Only currently online players appear, and each one's concealed flag is looked up in the
     * current snapshot.
     */
    public List<String> concealedOnlineNames() {
        return onlinePlayers.get().stream()
            .filter(player -> stateManager.snapshot().player(player.getUniqueId()).concealed())
            .map(Player::getName)
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .toList();
    }

    public record PlayerStatus(
        long accumulatedMillis,
        boolean unlocked,
        boolean preparedLogin,
        boolean concealed,
        boolean qualifyingNow
    ) {}

    public record ChangeResult(boolean changed) {}
}
