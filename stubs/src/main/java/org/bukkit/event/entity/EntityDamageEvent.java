// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity is about to take damage; the final damage is what the host applies. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause { ENTITY_ATTACK, PROJECTILE, CUSTOM, FIRE, POISON, WITHER, MAGIC }

    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        super(entity);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double d) { damage = d; }
    /**
     * Returns the raw damage in this stub, unlike Bukkit, where armour and other modifiers are
     * taken off.
     */
    public double getFinalDamage() { return damage; }
    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean c) { cancelled = c; }
}
