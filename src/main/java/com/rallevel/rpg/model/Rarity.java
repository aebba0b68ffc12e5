/*
 * Rarity tiers, each carrying a display name, color, affix-count bounds and a drop weight;
 * fromInput maps typed text back to a tier.
 */
package com.rallevel.rpg.model;

import org.bukkit.ChatColor;

/**
 * Item rarity tiers. Drives affix counts, lore color and drop weighting.
 */
public enum Rarity {
    /**
     * The last three arguments are min affixes, max affixes and drop weight; the weights add up to
     * 100 (60 + 28 + 10 + 2), and COMMON's bounds of 0 and 0 mean no affixes.
     */
    COMMON("Common", ChatColor.WHITE, 0, 0, 60),
    MAGIC("Magic", ChatColor.BLUE, 1, 2, 28),
    RARE("Rare", ChatColor.YELLOW, 3, 4, 10),
    UNIQUE("Unique", ChatColor.GOLD, 4, 6, 2);

    private final String display;
    private final ChatColor color;
    private final int minAffixes;
    private final int maxAffixes;
    private final int dropWeight;

    Rarity(String display, ChatColor color, int minAffixes, int maxAffixes, int dropWeight) {
        this.display = display;
        this.color = color;
        this.minAffixes = minAffixes;
        this.maxAffixes = maxAffixes;
        this.dropWeight = dropWeight;
    }

    public String display() {
        return display;
    }

    public ChatColor color() {
        return color;
    }

    public int minAffixes() {
        return minAffixes;
    }

    public int maxAffixes() {
        return maxAffixes;
    }

    public int dropWeight() {
        return dropWeight;
    }

    /**
     * Compares against the constant name or the display name, ignoring case. Input is not trimmed,
     * so " rare" gives null, just like null or unknown text.
     */
    public static Rarity fromInput(String input) {
        if (input == null) {
            return null;
        }
        for (Rarity r : values()) {
            if (r.name().equalsIgnoreCase(input) || r.display.equalsIgnoreCase(input)) {
                return r;
            }
        }
        return null;
    }
}
