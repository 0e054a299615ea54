// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.potion.PotionEffectType;

/**
 * Holds the entity, changed type, cause and action; unlike Bukkit's event, this one cannot be
 * cancelled.
 */
public final class EntityPotionEffectEvent extends Event {
    private final Entity entity;
    private final PotionEffectType modifiedType;
    private final Cause cause;
    private final Action action;

    public EntityPotionEffectEvent(Entity entity, PotionEffectType modifiedType, Cause cause, Action action) {
        this.entity = entity;
        this.modifiedType = modifiedType;
        this.cause = cause;
        this.action = action;
    }

    public Entity getEntity() {
        return entity;
    }

    public PotionEffectType getModifiedType() {
        return modifiedType;
    }

    public Cause getCause() {
        return cause;
    }

    public Action getAction() {
        return action;
    }

    public enum Cause {
        POTION_DRINK,
        EXPIRATION,
        MILK,
        COMMAND
    }

    public enum Action {
        ADDED,
        CHANGED,
        CLEARED,
        REMOVED
    }
}
