// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/** A thrown or shot entity that remembers who launched it. */
public class Projectile extends Entity {
    private ProjectileSource shooter;

    public Projectile(EntityType type, Location location) { super(type, location); }

    public ProjectileSource getShooter() { return shooter; }
    public void setShooter(ProjectileSource s) { shooter = s; }
}
