/*
 * Defines the five dungeon party classes, each with a display name, chat colour and one-line
 * description. Each class also has methods that turn a class level into a multiplier, amount or
 * duration. A method returns a neutral value (1.0 or 0) for classes it does not apply to, and
 * reviveSeconds returns a 5-second default, so callers can apply any bonus without first checking
 * the class. fromInput maps user text to a constant by name or display name.
 */
package com.rallevel.rpg.dungeon;

import org.bukkit.ChatColor;

/** Dungeon party classes with concrete, level-scaled bonuses. */
public enum DungeonClass {
    HEALER("Healer", ChatColor.LIGHT_PURPLE, "Passively mends the party and revives the fallen far faster."),
    MAGE("Mage", ChatColor.AQUA, "Skills cost less SP and recharge quicker."),
    BERSERK("Berserk", ChatColor.RED, "Heavy bonus to melee damage, at the cost of defence."),
    ARCHER("Archer", ChatColor.GREEN, "Bows and ranged skills hit considerably harder."),
    TANK("Tank", ChatColor.GOLD, "Soaks damage and shields nearby party members.");

    private final String display;
    private final ChatColor color;
    private final String description;

    DungeonClass(String display, ChatColor color, String description) {
        this.display = display;
        this.color = color;
        this.description = description;
    }

    public String display()     { return display; }
    public ChatColor color()    { return color; }
    public String description() { return description; }
    /**
     * Concatenating the ChatColor first puts its colour code in front of the display name, e.g.
     * TANK gives gold "Tank".
     */
    public String colored()     { return color + display; }

    // ----- level-scaled bonuses --------------------------------------------

    /** Outgoing melee damage multiplier. */
    public double meleeMultiplier(int classLevel) {
        // Grows without an upper bound. At level 10 a Berserk deals 1.25 + 0.10 = 1.35× melee
        // damage.
        return this == BERSERK ? 1.25 + 0.01 * classLevel : 1.0;
    }

    /** Outgoing ranged damage multiplier. */
    public double rangedMultiplier(int classLevel) {
        // At level 20 an Archer deals 1.30 + 0.20 = 1.50× ranged damage. No cap applies.
        return this == ARCHER ? 1.30 + 0.01 * classLevel : 1.0;
    }

    /** Incoming-damage multiplier (lower is better). */
    public double incomingMultiplier(int classLevel) {
        // Tank reduction improves by 0.01 per level until the 0.45 floor, reached at level 30
        // (level 10 gives 0.65). Berserk takes a flat 1.15× regardless of level.
        if (this == TANK)    return Math.max(0.45, 0.75 - 0.01 * classLevel);
        if (this == BERSERK) return 1.15;
        return 1.0;
    }

    /** SP cost multiplier on skills. */
    public double spCostMultiplier(int classLevel) {
        // At level 20 a Mage pays 0.75 - 0.20 = 0.55× SP. The 0.40 floor is reached at level 35.
        return this == MAGE ? Math.max(0.40, 0.75 - 0.01 * classLevel) : 1.0;
    }

    /** Party-wide HP restored per second. */
    public double partyRegenPerSecond(int classLevel) {
        // A level-10 Healer restores 1.5 + 1.0 = 2.5 HP per second. Every other class returns 0.
        return this == HEALER ? 1.5 + 0.1 * classLevel : 0;
    }

    /** Seconds needed to revive a downed teammate. */
    public double reviveSeconds(int classLevel) {
        // A Healer needs 3.0 - 0.05 per level, floored at 1.0 from level 40 (level 20 gives 2.0).
        // Every other class takes a fixed 5.0 seconds.
        return this == HEALER ? Math.max(1.0, 3.0 - 0.05 * classLevel) : 5.0;
    }

    /**
     * Matching is case-insensitive against both the constant name and the display name, so
     * "berserk" and "BERSERK" both resolve. Null input or unmatched text returns null.
     */
    public static DungeonClass fromInput(String input) {
        if (input == null) return null;
        for (DungeonClass c : values()) {
            if (c.name().equalsIgnoreCase(input) || c.display.equalsIgnoreCase(input)) {
                return c;
            }
        }
        return null;
    }
}
