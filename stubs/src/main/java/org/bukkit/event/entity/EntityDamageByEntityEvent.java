// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Damage dealt by another entity (a hit, or a projectile it launched). */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity target, DamageCause cause, double damage) {
        super(target, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
