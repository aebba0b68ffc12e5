package com.rallevel.rpg.item;

import com.rallevel.rpg.model.Affix;
import com.rallevel.rpg.model.StatType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Reads the RPG affix bonuses off the items a player is actually wearing and
 * holding, so equipped gear meaningfully changes the player's numbers.
 *
 * Bonuses are recomputed on demand rather than cached, so swapping
 * gear is instantly reflected with no sync bookkeeping.
 */
public final class ItemStats {

    /** Aggregated bonus values from all equipped, affixed items. */
    public static final class Bonuses {
        // Base attribute points granted, keyed by StatType.
        private final Map<StatType, Integer> stats = new EnumMap<>(StatType.class);
        /**
         * Flat totals summed across every equipped piece.
         */
        public int defense;
        public int maxHp;
        public int maxSp;
        /** Crit chance, 0.0 - 1.0 (stored as %, converted on add). */
        public double critChance;
        /** Lifesteal fraction, 0.0 - 1.0. */
        public double lifesteal;
        /** Flat bonus attack from elemental damage affixes. */
        public int flatAttack;

        public int stat(StatType t) { return stats.getOrDefault(t, 0); }
        /**
         * merge sums values, so the same stat on several pieces adds up.
         */
        void addStat(StatType t, int v) { stats.merge(t, v, Integer::sum); }
    }

    private ItemStats() {}

    /** Scan armor + the main-hand item for affix lore and total the bonuses. */
    public static Bonuses of(Player p) {
        Bonuses b = new Bonuses();

        // Empty armor slots may come back null and are skipped in accumulate.
        ItemStack[] armor = p.getInventory().getArmorContents();
        if (armor != null) for (ItemStack piece : armor) accumulate(b, piece);
        // Only the main hand counts; the off hand is never scanned.
        accumulate(b, p.getInventory().getItemInHand());

        return b;
    }

    private static void accumulate(Bonuses b, ItemStack item) {
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) return;
        List<String> lore = meta.getLore();
        if (lore == null) return;

        for (String line : lore) {
            // Lines that are not affixes parse to null and are ignored.
            Affix.Parsed parsed = Affix.parse(line);
            if (parsed == null) continue;
            apply(b, parsed.affix, parsed.value);
        }
    }

    private static void apply(Bonuses b, Affix a, int v) {
        switch (a) {
            case STRENGTH:     b.addStat(StatType.STRENGTH, v); break;
            case DEXTERITY:    b.addStat(StatType.DEXTERITY, v); break;
            case INTELLIGENCE: b.addStat(StatType.INTELLIGENCE, v); break;
            case VITALITY:     b.addStat(StatType.VITALITY, v); break;
            case DEFENSE:      b.defense += v; break;
            case MAX_HP:       b.maxHp += v; break;
            case MAX_SP:       b.maxSp += v; break;
            // No cap is applied, so the crit total can exceed 1.0.
            case CRIT:         b.critChance += v / 100.0; break;
            case LIFESTEAL:    b.lifesteal += v / 100.0; break;
            case FIRE_DMG:
            case ICE_DMG:
            // All three elemental affixes add to the same flat attack total.
            case THUNDER_DMG:  b.flatAttack += v; break;
        }
    }
}
