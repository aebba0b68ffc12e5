/*
 * Playable classes, each fixing display data, a base STR/DEX/INT/VIT spread, a primary stat, an
 * element, a skill name and a secret flag. The constructor copies the four base numbers into a
 * per-constant EnumMap that base(StatType) reads. fromInput resolves typed names back to a
 * constant.
 */
package com.rallevel.rpg.model;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.ChatColor;

/**
 * Player classes. Each carries its display name, color, intro, base stat distribution, primary stat,
 * element, and the name of its skill.
 */
public enum RpgClass {

    /**
     * After the description, the arguments run STR, DEX, INT, VIT, then primary stat, element,
     * skill name and secret flag; Warrior therefore starts at 15/15/5/15.
     */
    WARRIOR("Warrior", ChatColor.RED,
            "Balanced melee bruiser. Reliable swords, axes and spears.",
            15, 15, 5, 15, StatType.STRENGTH, Element.PHYSICAL, "Whirlwind", false),
    ARCHER("Archer", ChatColor.GREEN,
            "Long-range specialist. High evasion, deadly with a bow.",
            12, 18, 8, 12, StatType.DEXTERITY, Element.PHYSICAL, "Arrow Volley", false),
    SORCERESS("Sorceress", ChatColor.LIGHT_PURPLE,
            "Glass-cannon caster. Devastating elemental spells, fragile body.",
            9, 9, 23, 9, StatType.INTELLIGENCE, Element.FIRE, "Blaze", false),
    NINJA("Ninja", ChatColor.DARK_GRAY,
            "Swift hybrid. Blends blades and magic with blinding mobility.",
            12, 16, 12, 10, StatType.DEXTERITY, Element.DARK, "Shadow Step", false),
    DRAGONUTE("Dragonute", ChatColor.GOLD,
            "Heavy tank. Slow, punishing strikes and enormous durability.",
            16, 8, 6, 18, StatType.STRENGTH, Element.FIRE, "Ground Slam", false),
    PRIESTESS("Priestess", ChatColor.YELLOW,
            "Support healer. Mends allies and channels holy power.",
            9, 10, 18, 13, StatType.INTELLIGENCE, Element.LIGHT, "Heal", false),
    /**
     * DARK_WIZARD is the only constant whose final argument is true, so it is the only one for
     * which isSecret() returns true.
     */
    DARK_WIZARD("Dark Wizard", ChatColor.DARK_PURPLE,
            "Secret class. A forbidden caster with overwhelming dark power.",
            12, 12, 28, 12, StatType.INTELLIGENCE, Element.DARK, "Dark Nova", true);

    private final String display;
    private final ChatColor color;
    private final String description;
    /**
     * The constructor fills this map with all four StatType constants, so the getOrDefault
     * fallback to 0 in base() never triggers for the stats defined today.
     */
    private final Map<StatType, Integer> base = new EnumMap<>(StatType.class);
    private final StatType primary;
    private final Element element;
    private final String skillName;
    private final boolean secret;

    RpgClass(String display, ChatColor color, String description,
             int str, int dex, int itl, int vit,
             StatType primary, Element element, String skillName, boolean secret) {
        this.display = display;
        this.color = color;
        this.description = description;
        this.base.put(StatType.STRENGTH, str);
        this.base.put(StatType.DEXTERITY, dex);
        this.base.put(StatType.INTELLIGENCE, itl);
        this.base.put(StatType.VITALITY, vit);
        this.primary = primary;
        this.element = element;
        this.skillName = skillName;
        this.secret = secret;
    }

    public String display() {
        return display;
    }

    public ChatColor color() {
        return color;
    }

    public String colored() {
        return color + display;
    }

    public String description() {
        return description;
    }

    public int base(StatType stat) {
        return base.getOrDefault(stat, 0);
    }

    public StatType primaryStat() {
        return primary;
    }

    public Element element() {
        return element;
    }

    public String skillName() {
        return skillName;
    }

    public boolean isSecret() {
        return secret;
    }

    /**
     * Resolve a class from user input (case-insensitive, spaces or underscores). Returns null if no match.
     */
    public static RpgClass fromInput(String input) {
        if (input == null) {
            return null;
        }
        // Trims, uppercases and turns spaces into underscores, so " dark wizard " becomes
        // DARK_WIZARD and matches the constant name. The second test compares the display name
        // with its spaces replaced, ignoring case.
        String norm = input.trim().toUpperCase().replace(' ', '_');
        for (RpgClass c : values()) {
            if (c.name().equals(norm) || c.display.replace(' ', '_').equalsIgnoreCase(norm)) {
                return c;
            }
        }
        // Null, blank or unmatched input all end up here, so callers must check for null.
        return null;
    }
}
