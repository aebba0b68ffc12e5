// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** One block of the world; its type comes from the world's fixed terrain. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public Material getType() { return y < World.GROUND ? Material.STONE : Material.AIR; }
    public World getWorld() { return world; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
}
