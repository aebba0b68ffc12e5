package com.rallevel.rpg.item;

import org.bukkit.ChatColor;

/**
 * Special abilities an item can carry. An item is "with ability" when its
 * lore contains a line starting with the ability's display name.
 */
public enum ItemAbility {

    /**
     * The display names are part of the lore syntax; renaming one stops existing items from being
     * recognized.
     */
    FAST_SHOOT("Fast Shoot", "Fires arrows at full power instantly, no draw needed."),
    SWORD_CHARGE("Sword Charge", "Right-click to charge, then blink-strike the nearest target.");

    private final String display;
    private final String description;

    ItemAbility(String display, String description) {
        this.display = display;
        this.description = description;
    }

    public String display() { return display; }
    public String description() { return description; }

    /** The lore line that grants this ability to an item. */
    public String renderLine() {
        // Colour codes are later stripped, leaving "Display - description" for fromLoreLine to
        // match.
        return ChatColor.AQUA + "" + ChatColor.BOLD + display
                + ChatColor.GRAY + " - " + description;
    }

    /** Robust parse — accepts enum name or display name. */
    public static ItemAbility fromInput(String s) {
        if (s == null) return null;
        for (ItemAbility a : values()) {
            // The input is trimmed and case is ignored for both names, so " fast shoot " parses.
            if (a.name().equalsIgnoreCase(s.trim())
                    || a.display.equalsIgnoreCase(s.trim())) return a;
        }
        return null;
    }

    /** Detect an ability from a single (colored) lore line, or null. */
    public static ItemAbility fromLoreLine(String line) {
        if (line == null) return null;
        String stripped = ChatColor.stripColor(line);
        for (ItemAbility a : values()) {
            // Needs the " - " separator, so a lore line holding only the name does not count.
            if (stripped.startsWith(a.display + " - ")) return a;
        }
        return null;
    }
}
