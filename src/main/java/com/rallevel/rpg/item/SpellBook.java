package com.rallevel.rpg.item;

import com.rallevel.rpg.mob.MobTier;
import com.rallevel.rpg.model.Element;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Definition of one spell book, built from a config section: either a heal book or an elemental
 * damage book. Fields stay at their zero defaults for any missing key.
 */
public class SpellBook {

    /**
     * The id is lower-cased in the constructor, so the manager's map key and the lore tag always
     * match it.
     */
    private final String id;
    private String displayName;
    private String flavorText;

    /** Ordered list of material names to try (first that exists is used). */
    private final List<String> materialCandidates = new ArrayList<>();

    private boolean heal = false;
    private Element element = Element.PHYSICAL;
    private double spCost = 0;
    private double cooldownSeconds = 0;

    private double baseHeal = 0;
    private double healIntMultiplier = 0;
    private double healRadius = 0;

    private double baseDamage = 0;
    private double intMultiplier = 0;
    private double range = 0;

    private MobTier minDropTier = null;
    private double dropChance = 0;

    public SpellBook(String id) {
        // Lower-cased like edible ids, so lookups and the lore tag ignore the config key's case.
        this.id = id.toLowerCase();
        // Keeps the id as given until load() reads display-name.
        this.displayName = id;
    }

    public static SpellBook load(String id, ConfigurationSection s) {
        SpellBook b = new SpellBook(id);
        // A null section yields a book with no materials, so build() returns null for it.
        if (s == null) return b;

        b.displayName = s.getString("display-name", id);
        b.flavorText = s.getString("flavor", null);

        // Names are trimmed and upper-cased to match Material constant names, and blank entries
        // are skipped. Order is kept because build() uses the first name that exists.
        List<String> mats = s.getStringList("material");
        if (mats != null) {
            for (String m : mats) {
                String up = m.trim().toUpperCase();
                if (!up.isEmpty()) b.materialCandidates.add(up);
            }
        }

        // Any type other than "heal" is a damage book.
        b.heal = s.getString("type", "damage").trim().equalsIgnoreCase("heal");
        // An unknown element name falls back to PHYSICAL, as custom mob rows do.
        try {
            b.element = Element.valueOf(s.getString("element", "PHYSICAL").trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {}
        b.spCost = s.getDouble("sp-cost", 0);
        b.cooldownSeconds = s.getDouble("cooldown-seconds", 0);

        // Heal and damage keys are read whatever the type. A cast uses only the set that matches
        // isHeal().
        b.baseHeal = s.getDouble("base-heal", 0);
        b.healIntMultiplier = s.getDouble("heal-int-mult", 0);
        b.healRadius = s.getDouble("heal-radius", 0);

        b.baseDamage = s.getDouble("base-damage", 0);
        b.intMultiplier = s.getDouble("int-mult", 0);
        b.range = s.getDouble("range", 0);

        ConfigurationSection drop = s.getConfigurationSection("drop");
        if (drop != null) {
            String t = drop.getString("min-tier", null);
            if (t != null) b.minDropTier = MobTier.fromInput(t.trim());
            // The chance is read even without min-tier, but isLootable() needs both.
            b.dropChance = drop.getDouble("chance", 0);
        }
        return b;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String flavorText() { return flavorText; }
    /**
     * Returns the internal list itself, not a copy.
     */
    public List<String> materialCandidates() { return materialCandidates; }
    public boolean isHeal() { return heal; }
    public Element element() { return element; }
    public double spCost() { return spCost; }
    public double cooldownSeconds() { return cooldownSeconds; }
    public double baseHeal() { return baseHeal; }
    public double healIntMultiplier() { return healIntMultiplier; }
    public double healRadius() { return healRadius; }
    public double baseDamage() { return baseDamage; }
    public double intMultiplier() { return intMultiplier; }
    public double range() { return range; }
    public MobTier minDropTier() { return minDropTier; }
    public double dropChance() { return dropChance; }

    public boolean isLootable() {
        // Both a minimum tier and a positive chance are required, as for edibles.
        return minDropTier != null && dropChance > 0;
    }

    /** Cooldown key used in RpgPlayer. */
    public String cooldownKey() {
        // Prefixed to keep book cooldowns apart from class skill and edible cooldowns.
        return "spellbook:" + id;
    }
}
