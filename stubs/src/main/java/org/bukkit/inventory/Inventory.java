// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.inventory;

import java.util.HashMap;

/** A fixed number of slots, each empty (null) or holding a stack. */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return slots.length; }
    public InventoryHolder getHolder() { return holder; }
    /** The title it is shown with when opened. */
    public String getTitle() { return title; }
    public ItemStack getItem(int i) { return slots[i]; }
    public void setItem(int i, ItemStack s) { slots[i] = s == null || s.getType() == org.bukkit.Material.AIR ? null : s; }
    public ItemStack[] getContents() { return slots.clone(); }
    public void clear() { java.util.Arrays.fill(slots, null); }

    /** Adds to similar stacks first, then to empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack it = items[n];
            int amount = it.getAmount(), max = it.getMaxStackSize();
            for (int i = 0; i < slots.length && amount > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(it) && slots[i].getAmount() < max) {
                    int add = Math.min(amount, max - slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() + add);
                    amount -= add;
                }
            }
            for (int i = 0; i < slots.length && amount > 0; i++) {
                if (slots[i] == null) {
                    ItemStack s = it.clone();
                    s.setAmount(Math.min(amount, max));
                    slots[i] = s;
                    amount -= s.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = it.clone();
                rest.setAmount(amount);
                left.put(n, rest);
            }
        }
        return left;
    }
}
