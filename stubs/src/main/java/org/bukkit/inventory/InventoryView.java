// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open window: the top inventory above the player's own; raw slots count top first. */
public class InventoryView {
    private final Inventory top, bottom;
    private final HumanEntity player;
    private final String title;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return title; }
    public int countSlots() { return top.getSize() + bottom.getSize(); }

    /** The inventory a raw slot lies in, or null outside the window. */
    public Inventory getInventory(int raw) {
        if (raw < 0) return null;
        if (raw < top.getSize()) return top;
        return raw < countSlots() ? bottom : null;
    }

    /** Raw slot to the slot of its inventory; the player's rows come first, the hot bar last. */
    public int convertSlot(int raw) {
        if (raw < top.getSize()) return raw;
        int r = raw - top.getSize();
        return r < 27 ? r + 9 : r - 27;
    }
}
