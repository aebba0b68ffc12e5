// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/** A creature is spawning; a cancelled spawn is removed again. */
public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public CreatureSpawnEvent(LivingEntity entity) { super(entity); }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean c) { cancelled = c; }
}
