// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import org.bukkit.Location;

/** A creature a player can tame (wolf, cat, ...). */
public class Tameable extends LivingEntity {
    public Tameable(EntityType type, Location location) { super(type, location); }

    /** Nothing tames a creature in the stand-in. */
    public boolean isTamed() { return false; }
}
