// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/** A creature is spawning; a cancelled spawn is removed again. */
public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    public enum SpawnReason { NATURAL, CUSTOM }

    private final SpawnReason reason;
    private boolean cancelled;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        super(entity);
        this.reason = reason;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
    public SpawnReason getSpawnReason() { return reason; }
    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean c) { cancelled = c; }
}
