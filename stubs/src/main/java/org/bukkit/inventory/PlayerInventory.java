// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/** A player's 36 slots (0-8 the hot bar), the selected hot bar slot, and the armour worn. */
public class PlayerInventory extends Inventory {
    private final EntityEquipment equipment = new EntityEquipment(this);
    private int held;

    /**
     * Only 36 slots in this stub, unlike Bukkit, which also counts armour and off hand as slots.
     */
    public PlayerInventory(HumanEntity owner) { super(owner, 36, "Inventory"); }

    public EntityEquipment getEquipment() { return equipment; }
    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot must be between 0 and 8");
        held = slot;
    }

    /** The held stack; an empty hand is a stack of air. */
    public ItemStack getItemInHand() {
        ItemStack s = getItem(held);
        return s != null ? s : new ItemStack(Material.AIR, 0);
    }

    public void setItemInHand(ItemStack s) { setItem(held, s); }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {equipment.getBoots(), equipment.getLeggings(), equipment.getChestplate(), equipment.getHelmet()};
    }

    public void setArmorContents(ItemStack[] a) {
        equipment.setBoots(a.length > 0 ? a[0] : null);
        equipment.setLeggings(a.length > 1 ? a[1] : null);
        equipment.setChestplate(a.length > 2 ? a[2] : null);
        equipment.setHelmet(a.length > 3 ? a[3] : null);
    }
}
