/*
 * Defines the four mob tiers and the numbers each one carries: a title, a chat colour, HP, damage
 * and XP multipliers, a loot drop chance and a spawn weight. The roll method picks a tier at
 * random by weight, shifting weight from NORMAL to the named tiers as depth rises. fromInput
 * matches a tier by its constant name, ignoring case.
 */
package com.rallevel.rpg.mob;

import java.util.Random;

import org.bukkit.ChatColor;

/**
 * Mob rarity tier. Determines a mob's scaling multipliers, how likely it spawns
 * with a title, and its loot drop chance.
 */
public enum MobTier {

    /**
     * Arguments in order: title, colour, HP, damage, XP, drop chance, spawn weight. Declaration
     * order also sets each tier's ordinal, which the rarity roll uses as a loot bonus.
     */
    NORMAL("", ChatColor.GRAY, 1.0, 1.0, 1.0, 0.03, 820),
    ELITE("Elite", ChatColor.GREEN, 2.1, 1.35, 2.2, 0.16, 140),
    CHAMPION("Champion", ChatColor.AQUA, 4.0, 1.8, 4.5, 0.45, 35),
    BOSS("Boss", ChatColor.LIGHT_PURPLE, 9.0, 2.5, 12.0, 1.0, 5);

    private final String title;
    private final ChatColor color;
    private final double hpMultiplier;
    private final double damageMultiplier;
    private final double xpMultiplier;
    private final double dropChance;
    private final int weight;

    MobTier(String title, ChatColor color, double hp, double dmg, double xp, double drop, int weight) {
        this.title = title;
        this.color = color;
        this.hpMultiplier = hp;
        this.damageMultiplier = dmg;
        this.xpMultiplier = xp;
        this.dropChance = drop;
        this.weight = weight;
    }

    public String title() { return title; }
    public ChatColor color() { return color; }
    public double hpMultiplier() { return hpMultiplier; }
    public double damageMultiplier() { return damageMultiplier; }
    public double xpMultiplier() { return xpMultiplier; }
    public double dropChance() { return dropChance; }
    public int weight() { return weight; }
    public boolean isNamed() { return this != NORMAL; }

    /** Rolls a tier, biased upward by depth (0.0 = surface, 1.0 = deepest). */
    public static MobTier roll(Random rng, double depth) {
        int total = 0;
        int[] adjusted = new int[values().length];
        for (int i = 0; i < values().length; i++) {
            MobTier tier = values()[i];
            double boost;
            if (tier == NORMAL) {
                // At depth 0 the weights total 1000, so a boss has a 5 in 1000 chance. At depth 1,
                // NORMAL drops to 533, ELITE rises to 385, CHAMPION to 96 and BOSS to 14.
                boost = tier.weight * (1.0 - 0.35 * depth);   // shrink normals with depth
            } else {
                boost = tier.weight * (1.0 + 1.75 * depth);   // grow named tiers with depth
            }
            adjusted[i] = Math.max(1, (int) Math.round(boost));
            total += adjusted[i];
        }
        // Subtracting each weight in turn lands the roll in one tier's band. Because the roll is
        // below the total, the loop always returns.
        int roll = rng.nextInt(total);
        for (int i = 0; i < adjusted.length; i++) {
            roll -= adjusted[i];
            if (roll < 0) {
                return values()[i];
            }
        }
        return NORMAL;
    }

    /**
     * Matches the constant name, not the title. Returns null for null or an unknown name.
     */
    public static MobTier fromInput(String input) {
        if (input == null) {
            return null;
        }
        for (MobTier tier : values()) {
            if (tier.name().equalsIgnoreCase(input)) {
                return tier;
            }
        }
        return null;
    }
}
