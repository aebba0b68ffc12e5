/*
 * Fixed set of damage elements, each pairing a display name with a chat color; colored() puts the
 * color's formatting code in front of the name for chat output.
 */
package com.rallevel.rpg.model;

import org.bukkit.ChatColor;

/**
 * Damage / alignment element.
 */
public enum Element {
    PHYSICAL("Physical", ChatColor.WHITE),
    FIRE("Fire", ChatColor.RED),
    ICE("Ice", ChatColor.AQUA),
    THUNDER("Thunder", ChatColor.YELLOW),
    LIGHT("Light", ChatColor.GOLD),
    DARK("Dark", ChatColor.DARK_PURPLE),
    POISON("Poison", ChatColor.DARK_GREEN);

    private final String display;
    private final ChatColor color;

    Element(String display, ChatColor color) {
        this.display = display;
        this.color = color;
    }

    public String display() {
        return display;
    }

    public ChatColor color() {
        return color;
    }

    /**
     * No reset code is appended, so any text concatenated after this result keeps the element's
     * color.
     */
    public String colored() {
        return color + display;
    }
}
