// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;

/** An item's display name, lore lines and flags. */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }
    public void addItemFlags(ItemFlag... f) { for (ItemFlag x : f) flags.add(x); }

    @Override
    public ItemMeta clone() {
        ItemMeta c = new ItemMeta();
        c.displayName = displayName;
        c.setLore(lore);
        c.flags = EnumSet.noneOf(ItemFlag.class);
        c.flags.addAll(flags);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemMeta)) return false;
        ItemMeta m = (ItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(hasLore() ? lore : null, m.hasLore() ? m.lore : null)
                && flags.equals(m.flags);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, hasLore() ? lore : null, flags); }
}
