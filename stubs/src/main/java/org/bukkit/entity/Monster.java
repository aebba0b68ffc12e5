// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import org.bukkit.Location;

/** A hostile creature (zombie, skeleton, ...). */
public class Monster extends LivingEntity {
    public Monster(EntityType type, Location location) { super(type, location); }
}
