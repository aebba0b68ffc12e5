// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import org.bukkit.Location;

/** A creature a player can tame (wolf, cat, ...). */
public class Tameable extends LivingEntity {
    private boolean tamed;

    public Tameable(EntityType type, Location location) { super(type, location); }

    public boolean isTamed() { return tamed; }
    public void setTamed(boolean v) { tamed = v; }
}
