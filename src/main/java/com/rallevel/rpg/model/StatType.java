/*
 * Four primary stats, each with a short abbreviation and a full display name; fromInput resolves
 * user text against the constant name, the abbreviation or the display name.
 */
package com.rallevel.rpg.model;

/**
 * The four primary combat stats every player class is built around.
 */
public enum StatType {
    STRENGTH("STR", "Strength"),
    DEXTERITY("DEX", "Dexterity"),
    INTELLIGENCE("INT", "Intelligence"),
    VITALITY("VIT", "Vitality");

    private final String abbrev;
    private final String display;

    StatType(String abbrev, String display) {
        this.abbrev = abbrev;
        this.display = display;
    }

    public String abbrev() {
        return abbrev;
    }

    public String display() {
        return display;
    }

    public static StatType fromInput(String input) {
        if (input == null) {
            return null;
        }
        // Trimming and uppercasing first means " int " matches INTELLIGENCE through its
        // abbreviation, while null or unmatched text returns null.
        String in = input.trim().toUpperCase();
        for (StatType s : values()) {
            if (s.name().equals(in) || s.abbrev.equalsIgnoreCase(in) || s.display.equalsIgnoreCase(in)) {
                return s;
            }
        }
        return null;
    }
}
