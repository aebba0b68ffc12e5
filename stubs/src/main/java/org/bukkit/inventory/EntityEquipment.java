// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.inventory;

/** What an entity wears and holds; drop chances are not kept (equipment never drops). */
public class EntityEquipment {
    private final PlayerInventory inventory;
    private ItemStack helmet, chestplate, leggings, boots, hand;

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

    public void setHelmetDropChance(float c) { }
    public void setChestplateDropChance(float c) { }
    public void setLeggingsDropChance(float c) { }
    public void setBootsDropChance(float c) { }
    public void setItemInHandDropChance(float c) { }
}
