/*
 * Resolves command input to a known player by merging persisted player records with the current
 * online list, where an online entry replaces the stored one for the same id. resolve tries the
 * input as a UUID first and falls back to a case-insensitive exact name match only when it does
 * not parse. completeNames offers distinct names that start with a prefix. Both rebuild the merged
 * map on each call, so they read the latest state.
 */
package games.dmg.spigotstealth;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

public final class KnownPlayerResolver {

    private final Supplier<PersistentStealthState> state;
    private final Supplier<? extends Collection<? extends Player>> onlinePlayers;

    public KnownPlayerResolver(
            Supplier<PersistentStealthState> state,
            Supplier<? extends Collection<? extends Player>> onlinePlayers
    ) {
        this.state = Objects.requireNonNull(state, "state");
        this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
    }

    public List<String> completeNames(String prefix) {
        // A null prefix becomes empty, so every known name is offered.
        String normalized = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return knownPlayers().values().stream()
                .map(KnownPlayer::name)
                .filter(Objects::nonNull)
                .distinct()
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(normalized))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public Resolution resolve(String query) {
        if (query == null || query.isBlank()) {
            return new Resolution(Status.UNKNOWN, null);
        }
        Map<UUID, KnownPlayer> known = knownPlayers();
        try {
            // Input that parses as a UUID never reaches the name lookup, even when no player has
            // that id.
            UUID playerId = UUID.fromString(query);
            KnownPlayer player = known.get(playerId);
            return player == null
                    ? new Resolution(Status.UNKNOWN, null)
                    : new Resolution(Status.FOUND, player);
        } catch (IllegalArgumentException ignored) {
            // Fall through to name lookup.
        }

        String normalized = query.toLowerCase(Locale.ROOT);
        List<KnownPlayer> matches = known.values().stream()
                .filter(player -> player.name() != null
                        && player.name().toLowerCase(Locale.ROOT).equals(normalized))
                .toList();
        if (matches.isEmpty()) {
            return new Resolution(Status.UNKNOWN, null);
        }
        // For example, an offline record last named "Alex" and an online player "alex" under
        // another id make the query "ALEX" ambiguous.
        if (matches.size() > 1) {
            return new Resolution(Status.AMBIGUOUS, null);
        }
        return new Resolution(Status.FOUND, matches.get(0));
    }

    private Map<UUID, KnownPlayer> knownPlayers() {
        Map<UUID, KnownPlayer> known = new LinkedHashMap<>();
        state.get().players().forEach((playerId, playerState) ->
                known.put(playerId, new KnownPlayer(playerId, playerState.lastKnownName(), null)));
        // Online players go second so their current name and Player handle overwrite the persisted
        // entry; offline entries keep a null handle.
        for (Player player : onlinePlayers.get()) {
            known.put(player.getUniqueId(), new KnownPlayer(player.getUniqueId(), player.getName(), player));
        }
        return known;
    }

    public enum Status {
        FOUND,
        UNKNOWN,
        AMBIGUOUS
    }

    public record KnownPlayer(UUID playerId, String name, Player onlinePlayer) {
    }

    public record Resolution(Status status, KnownPlayer player) {
    }
}
