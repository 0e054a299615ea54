/*
 * Moves a player's stored session flags through login, disconnect and the end of concealment. A
 * login is concealed only when the player is unlocked and was prepared at the previous disconnect,
 * and each login consumes that preparation. A disconnect prepares the next login only when the
 * player was both qualifying and unlocked at that moment.
 */
package games.dmg.spigotstealth;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StealthSessionService {
    private final StealthStateManager stateManager;
    private final QualifyingInvisibilityService progression;

    public StealthSessionService(
        StealthStateManager stateManager,
        QualifyingInvisibilityService progression
    ) {
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.progression = Objects.requireNonNull(progression, "progression");
    }

    public CompletableFuture<Void> disconnect(UUID playerId) {
        // Read before stop is called, so the flag reflects the moment of disconnect.
        boolean qualifyingAtDisconnect = progression.isQualifying(playerId);
        // The state update runs only after stop completes; if stop fails, the update is skipped
        // and the returned future fails.
        return progression.stop(playerId).thenCompose(ignored -> stateManager.update(state -> {
            PlayerStealthState player = state.player(playerId);
            boolean prepareNextLogin = qualifyingAtDisconnect && player.unlocked();
            return state.withPlayer(player.withSession(prepareNextLogin, false));
        }));
    }

    public LoginTransition login(UUID playerId, String playerName) {
        AtomicBoolean concealed = new AtomicBoolean();
        // update applies the operation before it returns, so concealed is already set when read
        // below, even though the save may still be pending.
        CompletableFuture<Void> saved = stateManager.update(state -> {
            PlayerStealthState player = state.player(playerId).withLastKnownName(playerName);
            boolean conceal = player.unlocked() && player.preparedLogin();
            concealed.set(conceal);
            // Clears the prepared flag and the qualifying-since value, so one preparation yields
            // at most one concealed login.
            return state.withPlayer(player.withSession(false, conceal).withQualifyingSince(null));
        });
        return new LoginTransition(concealed.get(), saved);
    }

    public CompletableFuture<Void> endConcealment(UUID playerId) {
        return stateManager.update(state -> {
            PlayerStealthState player = state.player(playerId);
            // Keeps the prepared flag and clears only concealment.
            return state.withPlayer(player.withSession(player.preparedLogin(), false));
        });
    }

    public boolean isConcealed(UUID playerId) {
        return stateManager.snapshot().player(playerId).concealed();
    }

    public record LoginTransition(boolean concealed, CompletableFuture<Void> saved) {}
}
