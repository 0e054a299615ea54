/*
 * Turns invisibility potion events for players into qualifying-interval starts and stops. Drinking
 * a potion that adds or changes invisibility begins an interval stamped with the current time, and
 * any other invisibility change ends it. Events on non-player entities and changes to other effect
 * types are ignored.
 */
package games.dmg.spigotstealth;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffectType;

public final class InvisibilityEffectListener implements Listener {

    private final QualifyingInvisibilityService progression;
    private final Clock clock;

    public InvisibilityEffectListener(
            QualifyingInvisibilityService progression,
            Clock clock
    ) {
        this.progression = Objects.requireNonNull(progression, "progression");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * MONITOR priority with ignoreCancelled means only effect changes that actually went through
     * reach this handler.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionEffect(EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        handlePotionEffect(
                player,
                PotionEffectType.INVISIBILITY.equals(event.getModifiedType()),
                event.getCause(),
                event.getAction()
        );
    }

    /**
     * Takes plain values rather than the event, so the decision can be exercised without building
     * an event.
     */
    void handlePotionEffect(
            Player player,
            boolean invisibility,
            EntityPotionEffectEvent.Cause cause,
            EntityPotionEffectEvent.Action action
    ) {
        if (!invisibility) {
            return;
        }
        boolean addedOrChanged = action == EntityPotionEffectEvent.Action.ADDED
                || action == EntityPotionEffectEvent.Action.CHANGED;
        if (cause == EntityPotionEffectEvent.Cause.POTION_DRINK && addedOrChanged) {
            progression.begin(player.getUniqueId(), player.getName(), Instant.now(clock));
        } else {
            progression.stop(player.getUniqueId());
        }
    }
}
