package com.rallevel.rpg.item;

import com.rallevel.rpg.mob.MobTier;
import com.rallevel.rpg.model.Affix;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Definition of one hand-made named item from items.yml: fixed affixes instead of rolled ones,
 * an optional item ability, and optional drop rules. Fields stay at their defaults for any
 * missing key.
 */
public class NamedItem {

    /** One affix with the value the item always carries. */
    public static final class FixedAffix {
        public final Affix affix;
        public final int value;

        public FixedAffix(Affix affix, int value) {
            this.affix = affix;
            this.value = value;
        }
    }

    private final String id;
    private String displayName;
    private String flavorText;
    private ItemFactory.Slot slot = ItemFactory.Slot.WEAPON;

    /** Ordered list of material names to try (first that exists is used). */
    private final List<String> materialCandidates = new ArrayList<>();
    /** In file order, which is also the order of the lore lines. */
    private final List<FixedAffix> affixes = new ArrayList<>();
    private ItemAbility ability = null;

    private MobTier minDropTier = null;
    private double dropChance = 0;

    public NamedItem(String id) {
        // Lower-cased like edible ids, so lookups match regardless of the config key's case.
        this.id = id.toLowerCase();
        // Only the id is lower-cased; the fallback display name keeps the id as passed in.
        this.displayName = id;
    }

    public static NamedItem load(String id, ConfigurationSection s) {
        NamedItem n = new NamedItem(id);
        // A null section yields an item with no materials, so build() returns null for it.
        if (s == null) return n;

        n.displayName = s.getString("display-name", id);
        n.flavorText = s.getString("flavor", null);

        // An unknown slot name keeps the WEAPON default.
        String slot = s.getString("slot", null);
        if (slot != null) {
            // Trimmed and upper-cased, so "weapon" reads as WEAPON.
            try { n.slot = ItemFactory.Slot.valueOf(slot.trim().toUpperCase()); }
            catch (IllegalArgumentException ignored) {}
        }

        // The key must be a list; a single plain value reads as an empty list and leaves no
        // materials.
        List<String> mats = s.getStringList("material");
        if (mats != null) {
            for (String m : mats) {
                String up = m.trim().toUpperCase();
                // Blank entries are dropped.
                if (!up.isEmpty()) n.materialCandidates.add(up);
            }
        }

        // Keys are Affix constant names ("max-hp" reads as MAX_HP); unknown names are skipped.
        ConfigurationSection aff = s.getConfigurationSection("affixes");
        if (aff != null) {
            for (String key : aff.getKeys(false)) {
                try {
                    Affix a = Affix.valueOf(key.trim().toUpperCase().replace('-', '_'));
                    // A value that is not a number reads as 0 and the affix is still added.
                    // "max-hp" and "MAX_HP" both map to MAX_HP and give two entries.
                    n.affixes.add(new FixedAffix(a, aff.getInt(key, 0)));
                } catch (IllegalArgumentException ignored) {}
            }
        }

        // Enum or display name ("SWORD_CHARGE" or "Sword Charge"); unknown leaves no ability.
        n.ability = ItemAbility.fromInput(s.getString("ability", null));

        ConfigurationSection drop = s.getConfigurationSection("drop");
        if (drop != null) {
            String t = drop.getString("min-tier", null);
            if (t != null) n.minDropTier = MobTier.fromInput(t.trim());
            // Compared with a roll in [0, 1) in rollForKill, so 0.05 drops on about 5% of eligible
            // kills.
            n.dropChance = drop.getDouble("chance", 0);
        }
        return n;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String flavorText() { return flavorText; }
    public ItemFactory.Slot slot() { return slot; }
    public List<String> materialCandidates() { return materialCandidates; }
    public List<FixedAffix> affixes() { return affixes; }
    public ItemAbility ability() { return ability; }
    public MobTier minDropTier() { return minDropTier; }
    public double dropChance() { return dropChance; }

    public boolean isLootable() {
        // Both a minimum tier and a positive chance are required; without either it is
        // admin-only.
        return minDropTier != null && dropChance > 0;
    }

    /** True if this item is allowed to drop from a mob of the given tier. */
    public boolean eligibleFor(MobTier tier) {
        if (!isLootable() || tier == null) return false;
        // MobTier is declared weakest to strongest.
        return tier.ordinal() >= minDropTier.ordinal();
    }
}
