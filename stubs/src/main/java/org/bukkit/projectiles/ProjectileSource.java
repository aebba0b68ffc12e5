// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.projectiles;

/** Whatever can shoot a projectile. */
public interface ProjectileSource {
}
