/*
 * Holds one edible consumable's settings. The static load method fills them from a configuration
 * section and falls back to no heal, no cooldown, no flavor text and no drop rule when keys or the
 * whole section are missing. isLootable and eligibleFor decide drops from the minimum tier and the
 * chance, and cooldownKey turns the lowercased id into a cooldown key.
 */
package com.rallevel.rpg.item;

import com.rallevel.rpg.mob.MobTier;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

public class EdibleItem {

    private final String id;
    private String displayName;
    private String flavorText;

    /** Ordered list of material names to try (first that exists is used). */
    private final List<String> materialCandidates = new ArrayList<>();

    private double healHp = 0;
    private double healSp = 0;
    private int cooldownSeconds = 0;

    private MobTier minDropTier = null;
    private double dropChance = 0;

    public EdibleItem(String id) {
        // Lowercasing makes id lookups case-insensitive, while displayName keeps the id's original
        // case as its default.
        this.id = id.toLowerCase();
        this.displayName = id;
    }

    public static EdibleItem load(String id, ConfigurationSection s) {
        EdibleItem e = new EdibleItem(id);
        if (s == null) return e;

        e.displayName = s.getString("display-name", id);
        e.flavorText = s.getString("flavor", null);

        List<String> mats = s.getStringList("material");
        if (mats != null) {
            for (String m : mats) {
                // Entries are trimmed and uppercased so they can match Material constant names,
                // and blank entries are skipped.
                String up = m.trim().toUpperCase();
                if (!up.isEmpty()) e.materialCandidates.add(up);
            }
        }

        e.healHp = s.getDouble("heal-hp", 0);
        e.healSp = s.getDouble("heal-sp", 0);
        e.cooldownSeconds = s.getInt("cooldown-seconds", 0);

        ConfigurationSection drop = s.getConfigurationSection("drop");
        if (drop != null) {
            String t = drop.getString("min-tier", null);
            // Without min-tier, minDropTier stays null and the item never drops, even with a
            // positive chance.
            if (t != null) e.minDropTier = MobTier.fromInput(t.trim());
            e.dropChance = drop.getDouble("chance", 0);
        }
        return e;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String flavorText() { return flavorText; }
    public List<String> materialCandidates() { return materialCandidates; }
    public double healHp() { return healHp; }
    public double healSp() { return healSp; }
    public int cooldownSeconds() { return cooldownSeconds; }
    public MobTier minDropTier() { return minDropTier; }
    public double dropChance() { return dropChance; }

    public boolean isLootable() {
        // A drop needs both a minimum tier and a chance above 0.
        return minDropTier != null && dropChance > 0;
    }

    /** True if this edible is allowed to drop from a mob of the given tier. */
    public boolean eligibleFor(MobTier tier) {
        if (!isLootable() || tier == null) return false;
        // Ordinals follow MobTier's declaration order, so any tier declared at or after
        // minDropTier qualifies.
        return tier.ordinal() >= minDropTier.ordinal();
    }

    /** Cooldown key used in RpgPlayer. */
    public String cooldownKey() {
        // Example: id "bread" gives the key "edible:bread".
        return "edible:" + id;
    }
}
