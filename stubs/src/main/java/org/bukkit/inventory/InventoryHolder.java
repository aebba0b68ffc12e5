// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.inventory;

/** Whatever owns an inventory (a player, or a plug-in's window). */
public interface InventoryHolder {
    Inventory getInventory();
}
