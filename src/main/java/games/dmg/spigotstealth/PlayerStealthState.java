/*
 * Immutable per-player stealth record: progress toward unlock, the unlocked flag, the login and
 * concealment session flags, the start of the current qualifying interval, and extra fields. Each
 * with method copies all fields and replaces only the named ones, so every copy passes the
 * constructor's checks again.
 */
package games.dmg.spigotstealth;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record PlayerStealthState(
        UUID playerId,
        String lastKnownName,
        long accumulatedMillis,
        boolean unlocked,
        boolean preparedLogin,
        boolean concealed,
        Instant qualifyingSince,
        Map<String, Object> unknownFields
) {

    public PlayerStealthState {
        Objects.requireNonNull(playerId, "playerId");
        // Negative totals are rejected here, so a with method given a negative value also throws
        // IllegalArgumentException.
        if (accumulatedMillis < 0L) {
            throw new IllegalArgumentException("accumulatedMillis must not be negative");
        }
        // The copy is immutable, and any null key or value throws.
        unknownFields = Map.copyOf(Objects.requireNonNull(unknownFields, "unknownFields"));
    }

    public static PlayerStealthState empty(UUID playerId) {
        // The name and the qualifying start stay null until recorded; the record starts with zero
        // time, locked, and no session.
        return new PlayerStealthState(playerId, null, 0L, false, false, false, null, Map.of());
    }

    public PlayerStealthState withAccumulatedMillis(long value) {
        return new PlayerStealthState(
                playerId,
                lastKnownName,
                value,
                unlocked,
                preparedLogin,
                concealed,
                qualifyingSince,
                unknownFields
        );
    }

    public PlayerStealthState withLastKnownName(String value) {
        return new PlayerStealthState(
                playerId,
                value,
                accumulatedMillis,
                unlocked,
                preparedLogin,
                concealed,
                qualifyingSince,
                unknownFields
        );
    }

    /**
     * Time and unlocked are replaced together in one copy; the session flags and interval start
     * are kept.
     */
    public PlayerStealthState withProgress(long value, boolean isUnlocked) {
        return new PlayerStealthState(
                playerId,
                lastKnownName,
                value,
                isUnlocked,
                preparedLogin,
                concealed,
                qualifyingSince,
                unknownFields
        );
    }

    /**
     * Replaces only the two session flags; progress and unlock are kept.
     */
    public PlayerStealthState withSession(boolean prepared, boolean isConcealed) {
        return new PlayerStealthState(
                playerId,
                lastKnownName,
                accumulatedMillis,
                unlocked,
                prepared,
                isConcealed,
                qualifyingSince,
                unknownFields
        );
    }

    /**
     * Null clears the interval start, as empty records hold it.
     */
    public PlayerStealthState withQualifyingSince(Instant value) {
        return new PlayerStealthState(
                playerId,
                lastKnownName,
                accumulatedMillis,
                unlocked,
                preparedLogin,
                concealed,
                value,
                unknownFields
        );
    }
}
