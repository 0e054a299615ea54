/*
 * Hides a player's name tag and tab-list entry from other players, using one scoreboard team per
 * player and a tab-list controller, and undoes both on reveal. The concealed-player map is shared
 * between the methods: conceal adds to it, reveal removes from it, and refreshForObserver reads it
 * to remove concealed players from one observer's list again, so an observer who arrives later
 * also misses them.
 */
package games.dmg.spigotstealth;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class BukkitIdentityPresentation implements IdentityPresentation {

    private final Supplier<? extends Collection<? extends Player>> onlinePlayers;
    private final Scoreboard scoreboard;
    private final TabListController tabLists;
    /**
     * Keyed by player id; these keys decide which entries refreshForObserver strips.
     */
    private final Map<UUID, Player> concealedPlayers = new LinkedHashMap<>();

    public BukkitIdentityPresentation(
            Supplier<? extends Collection<? extends Player>> onlinePlayers,
            Scoreboard scoreboard,
            TabListController tabLists
    ) {
        this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
        this.scoreboard = Objects.requireNonNull(scoreboard, "scoreboard");
        this.tabLists = Objects.requireNonNull(tabLists, "tabLists");
    }

    @Override
    public void conceal(Player player) {
        concealedPlayers.put(player.getUniqueId(), player);
        // An existing team of the same name is reused, so concealing twice does not register a
        // duplicate team.
        Team team = scoreboard.getTeam(teamName(player.getUniqueId()));
        if (team == null) {
            team = scoreboard.registerNewTeam(teamName(player.getUniqueId()));
        }
        team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        team.addEntry(player.getName());
        for (Player observer : onlinePlayers.get()) {
            // The concealed player keeps seeing their own entry.
            if (!observer.getUniqueId().equals(player.getUniqueId())) {
                tabLists.remove(observer, player.getUniqueId());
            }
        }
    }

    @Override
    public void reveal(Player player) {
        boolean wasConcealed = concealedPlayers.remove(player.getUniqueId()) != null;
        Team team = scoreboard.getTeam(teamName(player.getUniqueId()));
        // A team found without a map entry still marks the player as concealed, so their tab-list
        // entries are restored too.
        if (team != null) {
            wasConcealed = true;
            team.removeEntry(player.getName());
            team.unregister();
        }
        // Tab lists are only touched when something was hidden, so revealing a player who was
        // never concealed sends nothing.
        if (wasConcealed) {
            for (Player observer : onlinePlayers.get()) {
                if (!observer.getUniqueId().equals(player.getUniqueId())) {
                    tabLists.add(observer, player);
                }
            }
        }
    }

    @Override
    public void refreshForObserver(Player observer) {
        for (UUID concealedPlayerId : concealedPlayers.keySet()) {
            if (!observer.getUniqueId().equals(concealedPlayerId)) {
                tabLists.remove(observer, concealedPlayerId);
            }
        }
    }

    /**
     * Builds a 16-character name: the 5-character prefix plus the first 11 hex digits of the id
     * with its hyphens removed.
     */
    public static String teamName(UUID playerId) {
        return "stlth" + playerId.toString().replace("-", "").substring(0, 11);
    }
}
