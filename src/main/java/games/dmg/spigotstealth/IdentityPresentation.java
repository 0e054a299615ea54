/*
 * Hides, restores and reapplies a player's concealment as others see it.
 */
package games.dmg.spigotstealth;

import org.bukkit.entity.Player;

public interface IdentityPresentation {

    void conceal(Player player);

    void reveal(Player player);

    void refreshForObserver(Player observer);
}
