// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.inventory;

/** What an entity wears and holds, with the chance each piece drops on death. */
public class EntityEquipment {
    private final PlayerInventory inventory;
    private ItemStack helmet, chestplate, leggings, boots, hand;
    private float helmetDrop, chestplateDrop, leggingsDrop, bootsDrop, handDrop;

    /** For a player the hand is the inventory's held slot; other entities pass null. */
    public EntityEquipment(PlayerInventory inventory) { this.inventory = inventory; }

    public ItemStack getHelmet() { return helmet; }
    public ItemStack getChestplate() { return chestplate; }
    public ItemStack getLeggings() { return leggings; }
    public ItemStack getBoots() { return boots; }
    public void setHelmet(ItemStack s) { helmet = s; }
    public void setChestplate(ItemStack s) { chestplate = s; }
    public void setLeggings(ItemStack s) { leggings = s; }
    public void setBoots(ItemStack s) { boots = s; }

    public ItemStack getItemInHand() { return inventory != null ? inventory.getItemInHand() : hand; }

    public void setItemInHand(ItemStack s) {
        if (inventory != null) inventory.setItemInHand(s);
        else hand = s;
    }

    public void setHelmetDropChance(float c) { helmetDrop = c; }
    public void setChestplateDropChance(float c) { chestplateDrop = c; }
    public void setLeggingsDropChance(float c) { leggingsDrop = c; }
    public void setBootsDropChance(float c) { bootsDrop = c; }
    public void setItemInHandDropChance(float c) { handDrop = c; }
}
