// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import org.bukkit.Location;

/** A slime or magma cube. */
public class Slime extends LivingEntity {
    public Slime(EntityType type, Location location) { super(type, location); }
}
