/*
 * Declares per-observer removal of a player by UUID and per-observer addition of a target player.
 */
package games.dmg.spigotstealth;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface TabListController {
    void remove(Player observer, UUID playerId);

    void add(Player observer, Player target);
}
