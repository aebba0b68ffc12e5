// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/** One block of the world; its type comes from the world's fixed terrain, by height. */
public class Block {
    private final int y;

    /**
     * Height alone decides the type; Bukkit reads the stored block.
     */
    public Block(int y) { this.y = y; }

    public Material getType() { return y < World.GROUND ? Material.STONE : Material.AIR; }
}
