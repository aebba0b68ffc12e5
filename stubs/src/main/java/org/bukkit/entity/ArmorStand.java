// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import org.bukkit.Location;

/** An armour stand, used by plug-ins as a floating name tag. */
public class ArmorStand extends LivingEntity {
    private boolean visible = true, gravity = true, marker, basePlate = true, arms, small;

    public ArmorStand(EntityType type, Location location) { super(type, location); }

    public void setVisible(boolean v) { visible = v; }
    public void setGravity(boolean v) { gravity = v; }
    public void setMarker(boolean v) { marker = v; }
    public void setBasePlate(boolean v) { basePlate = v; }
    public void setArms(boolean v) { arms = v; }
    public void setSmall(boolean v) { small = v; }
}
