/*
 * One kind of essence is declared, each with a display name and chat colour, and text input is
 * mapped back to a kind.
 */
package com.rallevel.rpg.dungeon;

import org.bukkit.ChatColor;

/** Essence paid out for dungeon runs; a floor names its kind under {@code rewards.essence-type}. */
public enum Essence {
    UNDEAD("Undead", ChatColor.DARK_PURPLE);

    private final String display;
    private final ChatColor color;

    Essence(String display, ChatColor color) {
        this.display = display;
        this.color = color;
    }

    public String display()  { return display; }
    public ChatColor color() { return color; }

    /**
     * Matches the constant name or display name, ignoring case, so "undead" and "UNDEAD" both give
     * UNDEAD; null or unmatched input returns null.
     */
    public static Essence fromInput(String input) {
        if (input == null) return null;
        for (Essence e : values()) {
            if (e.name().equalsIgnoreCase(input) || e.display.equalsIgnoreCase(input)) {
                return e;
            }
        }
        return null;
    }
}
