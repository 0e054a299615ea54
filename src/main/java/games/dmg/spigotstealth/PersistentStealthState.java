/*
 * Immutable snapshot of every player's stealth record, plus unknown fields that withPlayer carries
 * over unchanged; updates return a new snapshot.
 */
package games.dmg.spigotstealth;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record PersistentStealthState(
        Map<UUID, PlayerStealthState> players,
        Map<String, Object> unknownFields
) {

    public PersistentStealthState {
        // Map.copyOf makes immutable copies and rejects null keys or values.
        players = Map.copyOf(Objects.requireNonNull(players, "players"));
        unknownFields = Map.copyOf(Objects.requireNonNull(unknownFields, "unknownFields"));
    }

    public PlayerStealthState player(UUID playerId) {
        // An unknown id gets a fresh empty record, which is not stored.
        return players.getOrDefault(playerId, PlayerStealthState.empty(playerId));
    }

    public PersistentStealthState withPlayer(PlayerStealthState player) {
        Map<UUID, PlayerStealthState> updated = new LinkedHashMap<>(players);
        updated.put(player.playerId(), player);
        return new PersistentStealthState(updated, unknownFields);
    }
}
