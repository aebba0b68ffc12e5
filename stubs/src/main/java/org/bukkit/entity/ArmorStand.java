// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import org.bukkit.Location;

/** An armour stand, used by plug-ins as a floating name tag; how it looks is not kept. */
public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType type, Location location) { super(type, location); }

    /**
     * These are no-ops here; Bukkit stores each flag.
     */
    public void setVisible(boolean v) { }
    public void setGravity(boolean v) { }
    public void setMarker(boolean v) { }
    public void setBasePlate(boolean v) { }
    public void setArms(boolean v) { }
    public void setSmall(boolean v) { }
}
