/*
 * Checks that KnownPlayerResolver finds a player by UUID or name across stored state and online
 * players, and reports UNKNOWN or AMBIGUOUS when the lookup fails.
 */
package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class KnownPlayerResolverTest {
    private final Player alice = new Player("Alice", line -> { });
    private final UUID twinOne = UUID.randomUUID();
    private final UUID twinTwo = UUID.randomUUID();
    /**
     * Alice is online but stored under the old name Alicia; the two twins' names differ only in
     * letter case.
     */
    private final KnownPlayerResolver resolver = new KnownPlayerResolver(
        () -> new PersistentStealthState(Map.of(
            alice.getUniqueId(), PlayerStealthState.empty(alice.getUniqueId()).withLastKnownName("Alicia"),
            twinOne, PlayerStealthState.empty(twinOne).withLastKnownName("Twin"),
            twinTwo, PlayerStealthState.empty(twinTwo).withLastKnownName("twin")), Map.of()),
        () -> List.of(alice));

    @Test
    void resolvesUuidsAndNamesCaseInsensitivelyWithOnlineNamesFirst() {
        assertEquals(KnownPlayerResolver.Status.UNKNOWN, resolver.resolve(UUID.randomUUID().toString()).status());
        assertEquals(twinOne, resolver.resolve(twinOne.toString()).player().playerId());
        // TWIN matches both twins once case is ignored, so it is ambiguous.
        assertEquals(KnownPlayerResolver.Status.AMBIGUOUS, resolver.resolve("TWIN").status());
        // An online player's stored name is not matched; her current name takes its place.
        assertEquals(KnownPlayerResolver.Status.UNKNOWN, resolver.resolve("Alicia").status());
        assertSame(alice, resolver.resolve("aLiCe").player().onlinePlayer());
        // Completion offers the online name, not the stored one.
        assertEquals(List.of("Alice"), resolver.completeNames("al"));
    }
}
