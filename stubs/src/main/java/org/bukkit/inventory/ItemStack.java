// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items: a type, an amount and (except for air) a name, lore and flags. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int a) { amount = a; }

    /** Single-item stacks for tools, weapons, armour and potions, 64 for the rest. */
    public int getMaxStackSize() {
        String n = type.name();
        // Ender pearls, snowballs and buckets get 64 in this stub, unlike Bukkit, which gives them
        // 16.
        return n.matches(".*_(SWORD|AXE|HELMET|CHESTPLATE|LEGGINGS|BOOTS)|BOW|CROSSBOW|TRIDENT|SHIELD|POTION|WRITTEN_BOOK|ENCHANTED_BOOK") ? 1 : 64;
    }

    /** A copy of the meta to edit and hand back with setItemMeta; null for air. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? null : m.clone();
        return true;
    }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(o.getItemMeta(), getItemMeta());
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack && isSimilar((ItemStack) o) && ((ItemStack) o).amount == amount; }

    @Override
    public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override
    public String toString() { return type + " x" + amount; }
}
