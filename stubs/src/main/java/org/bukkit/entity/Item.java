// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** An item stack lying in the world. */
public class Item extends Entity {
    private ItemStack stack;

    public Item(EntityType type, Location location) { super(type, location); }

    public ItemStack getItemStack() { return stack; }
    public void setItemStack(ItemStack s) { stack = s; }
}
