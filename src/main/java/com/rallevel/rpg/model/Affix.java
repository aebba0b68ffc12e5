package com.rallevel.rpg.model;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Randomized stat bonus rolled onto gear.
 *
 * Affix lines always follow this exact pattern so item lore run through {@link #parse(String)} can be
 * turned back into an affix and its value:
 *
 * <pre>
 *     + 12 Strength
 *     + 30% Critical Chance
 * </pre>
 */
public enum Affix {

    /**
     * Rolled values fall in [min, max] inclusive, so Strength rolls 3..12 and Critical Chance
     * rolls 2..8 percent.
     */
    STRENGTH("Strength", ChatColor.GREEN, false, 3, 12),
    DEXTERITY("Dexterity", ChatColor.GREEN, false, 3, 12),
    INTELLIGENCE("Intelligence", ChatColor.GREEN, false, 3, 12),
    VITALITY("Vitality", ChatColor.GREEN, false, 3, 12),
    DEFENSE("Defense", ChatColor.GRAY, false, 5, 20),
    MAX_HP("Max HP", ChatColor.RED, false, 10, 40),
    MAX_SP("Max SP", ChatColor.BLUE, false, 5, 20),
    CRIT("Critical Chance", ChatColor.GOLD, true, 2, 8),
    LIFESTEAL("Life Steal", ChatColor.DARK_RED, true, 2, 7),
    FIRE_DMG("Fire Damage", ChatColor.RED, false, 4, 14),
    ICE_DMG("Ice Damage", ChatColor.AQUA, false, 4, 14),
    THUNDER_DMG("Thunder Damage", ChatColor.YELLOW, false, 4, 14);

    private final String label;
    private final ChatColor color;
    private final boolean percent;
    private final int min;
    private final int max;

    Affix(String label, ChatColor color, boolean percent, int min, int max) {
        this.label = label;
        this.color = color;
        this.percent = percent;
        this.min = min;
        this.max = max;
    }

    public String label() {
        return label;
    }

    public boolean percent() {
        return percent;
    }

    /**
     * Roll a random flat/percent value within this affix's range.
     */
    public int roll(Random random) {
        // Inclusive span: for 3..12 this is 10, so nextInt(10) yields 0..9 and adding min gives
        // 3..12.
        int span = max - min + 1;
        // Math.max keeps nextInt from throwing when max < min; such a range then always returns
        // min.
        return min + random.nextInt(Math.max(1, span));
    }

    /**
     * Render this affix as a single lore line: {@code + 12 Strength} / {@code + 30% Critical Chance}.
     * The label is colored with the affix color.
     */
    public String render(int value) {
        return ChatColor.GRAY + "+ " + ChatColor.WHITE
                + value + (percent ? "%" : "") + " " + color + label;
    }

    /**
     * Group 1 is the digits, group 2 an optional percent sign, group 3 the label; a minus sign
     * never matches, so negative values are not parsed.
     */
    private static final Pattern LINE = Pattern.compile("\\+\\s*(\\d+)(%?)\\s+(.+)");

    /**
     * Try to read an affix line produced by {@link #render(int)} back into (Affix, value). Returns null if
     * the line doesn't match a known affix.
     */
    public static Parsed parse(String line) {
        if (line == null) return null;
        // Color codes are removed first, because render() puts codes between the plus sign, value
        // and label.
        String stripped = ChatColor.stripColor(line).trim();
        Matcher m = LINE.matcher(stripped);
        if (!m.matches()) return null;
        int value;
        try {
            // Digit runs too long for an int throw here and the line is treated as unparsable.
            value = Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        String labelMatch = m.group(3).trim();
        // Label match ignores case; the percent flag captured by the regex is not checked against
        // the affix.
        for (Affix a : values()) {
            if (a.label.equalsIgnoreCase(labelMatch)) return new Parsed(a, value);
        }
        return null;
    }

    /** A resolved affix + value pair pulled out of a lore line. */
    public static final class Parsed {
        public final Affix affix;
        public final int value;

        Parsed(Affix affix, int value) {
            this.affix = affix;
            this.value = value;
        }
    }
}
