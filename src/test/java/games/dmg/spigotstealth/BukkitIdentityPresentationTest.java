/*
 * Checks BukkitIdentityPresentation against a real scoreboard and a tab list controller that
 * records each call as text, with Alice and Bob online. Concealing puts the target in a team whose
 * name tag never shows and removes the target from the other player's tab list; revealing undoes
 * only what concealing did.
 */
package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

class BukkitIdentityPresentationTest {
    private final Player alice = new Player("Alice", line -> { });
    private final Player bob = new Player("Bob", line -> { });
    private final Scoreboard scoreboard = new Scoreboard();
    private final List<String> calls = new ArrayList<>();
    private final BukkitIdentityPresentation presentation = new BukkitIdentityPresentation(
        () -> List.of(alice, bob), scoreboard, new TabListController() {
            @Override
            public void remove(Player observer, UUID playerId) {
                calls.add("remove " + playerId + " for " + observer.getName());
            }

            @Override
            public void add(Player observer, Player target) {
                calls.add("add " + target.getName() + " for " + observer.getName());
            }
        });

    @Test
    void concealHidesFromOthersOnlyAndRevealReAddsOnlyWhatWasHidden() {
        // Revealing a player who was never concealed must send nothing.
        presentation.reveal(alice);
        presentation.conceal(alice);
        Team team = scoreboard.getTeam(BukkitIdentityPresentation.teamName(alice.getUniqueId()));
        assertEquals(Team.OptionStatus.NEVER, team.getOption(Team.Option.NAME_TAG_VISIBILITY));
        // Refreshing the concealed player as observer sends nothing, while refreshing Bob removes
        // Alice from his list again.
        presentation.refreshForObserver(alice);
        presentation.refreshForObserver(bob);
        presentation.reveal(alice);
        // The second reveal finds nothing hidden, so no second add is sent.
        presentation.reveal(alice);

        assertEquals(List.of("remove " + alice.getUniqueId() + " for Bob", "remove " + alice.getUniqueId() + " for Bob",
            "add Alice for Bob"), calls);
        // Revealing drops the team entirely rather than only resetting its option.
        assertNull(scoreboard.getTeam(BukkitIdentityPresentation.teamName(alice.getUniqueId())));
    }
}
