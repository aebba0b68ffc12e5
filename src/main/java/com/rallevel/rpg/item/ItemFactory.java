package com.rallevel.rpg.item;

import com.rallevel.rpg.model.Affix;
import com.rallevel.rpg.model.Rarity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds randomized, rarity-tiered equipment. Armor pieces and weapons are
 * real vanilla materials (so they look like gear); the RPG power comes from
 * affixes stored in the lore, which are read by {@link ItemStats}.
 *
 * Each generated piece gets a styled display name (rarity color) and a lore
 * listing its rolled affixes.
 */
public final class ItemFactory {

    private static final Random RNG = new Random();

    public enum Slot { WEAPON, HELMET, CHESTPLATE, LEGGINGS, BOOTS }

    private static final String[] WEAPON_PREFIX = {
            "Blazing", "Frozen", "Storm", "Cruel", "Ancient",
            "Gleaming", "Vicious", "Sacred", "Shadow", "Runed"
    };
    private static final String[] ARMOR_PREFIX = {
            "Sturdy", "Guardian's", "Warded", "Iron-willed", "Blessed",
            "Reinforced", "Stalwart", "Dragonhide"
    };
    private static final String[] SUFFIX = {
            "of the Bear", "of Embers", "of Frost", "of the Storm", "of Souls",
            "of the Hero", "of Klantol", "of Twilight", "of Vigor", "of the Wyrm"
    };

    private ItemFactory() {}

    /** Create a randomized item of the given rarity in the given slot. */
    public static ItemStack create(Rarity rarity, Slot slot) {
        Material mat = materialFor(slot);
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();

        String baseName = baseNameFor(slot);
        String display = decorateName(baseName, rarity, slot);
        meta.setDisplayName(rarity.color() + display);

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.DARK_GRAY + capitalize(slot.name()) + "  "
                + rarity.color() + rarity.display());
        lore.add("");

        // A random count from min to max, inclusive; for min 1 and max 3 it is 1 + nextInt(3), so
        // 1 to 3.
        int affixCount = rarity.minAffixes()
                + (rarity.maxAffixes() > rarity.minAffixes()
                ? RNG.nextInt(rarity.maxAffixes() - rarity.minAffixes() + 1) : 0);

        // Roll distinct affixes.
        List<Affix> pool = new ArrayList<>();
        for (Affix a : Affix.values()) pool.add(a);
        // Shuffling the full pool and taking a prefix keeps the affixes distinct; the count is
        // capped at the number of Affix values.
        Collections.shuffle(pool, RNG);

        int rolled = 0;
        for (Affix a : pool) {
            if (rolled >= affixCount) break;
            int value = a.roll(RNG);
            lore.add(a.render(value));
            rolled++;
        }

        // Only happens when the rarity's affix count is 0.
        if (rolled == 0) lore.add(ChatColor.DARK_GRAY + "No special properties.");

        meta.setLore(lore);
        // Hide vanilla attribute lines so only our styled lore shows.
        try {
            // Caught as Throwable so a missing flag constant on older servers does not abort the
            // build.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        } catch (Throwable ignored) {
            // Older API versions without these flags — harmless.
        }
        item.setItemMeta(meta);
        return item;
    }

    private static String decorateName(String base, Rarity rarity, Slot slot) {
        // Common: base only. Magic: prefix and base. Any other rarity also gets a suffix.
        if (rarity == Rarity.COMMON) return base;
        String prefix = slot == Slot.WEAPON ? pick(WEAPON_PREFIX) : pick(ARMOR_PREFIX);
        if (rarity == Rarity.MAGIC) return prefix + " " + base;
        return prefix + " " + base + " " + pick(SUFFIX);
    }

    /**
     * First material in {@code candidates} that this server version actually
     * has, else a stone icon. Lets generation degrade gracefully instead of
     * crashing on an unknown enum constant on older/newer versions.
     */
    public static Material firstAvailable(String... candidates) {
        for (String name : candidates) {
            try { return Material.valueOf(name); }
            catch (IllegalArgumentException ignored) { /* try next */ }
        }
        // Falls back to STONE so callers never receive null.
        return Material.STONE;
    }

    private static Material materialFor(Slot slot) {
        switch (slot) {
            case WEAPON:
                // Random weapon pool, resolved to whatever exists here.
                String[][] pool = {
                        {"IRON_SWORD"}, {"DIAMOND_SWORD"}, {"IRON_AXE"}, {"DIAMOND_AXE"}, {"BOW"}
                };
                // Each entry is its own candidate list, so extra fallbacks can be added per
                // weapon.
                return firstAvailable(pool[RNG.nextInt(pool.length)]);
            case HELMET:     return firstAvailable("IRON_HELMET");
            case CHESTPLATE: return firstAvailable("IRON_CHESTPLATE");
            case LEGGINGS:   return firstAvailable("DIAMOND_LEGGINGS");
            case BOOTS:      return firstAvailable("DIAMOND_BOOTS");
            default:         return Material.STONE;
        }
    }

    private static String baseNameFor(Slot slot) {
        switch (slot) {
            // The name is picked independently of the material, so "Hunter's Bow" can land on a
            // sword.
            case WEAPON:     return pick(new String[]{"Longsword", "War Axe", "Hunter's Bow", "Saber", "Halberd"});
            case HELMET:     return "Helm";
            case CHESTPLATE: return "Cuirass";
            case LEGGINGS:   return "Greaves";
            case BOOTS:      return "Sabatons";
            default:         return "Relic";
        }
    }

    public static Slot randomSlot() {
        Slot[] s = Slot.values();
        return s[RNG.nextInt(s.length)];
    }

    private static String pick(String[] arr) { return arr[RNG.nextInt(arr.length)]; }
    private static String capitalize(String s) {
        if (s.isEmpty()) return s;
        // "LEGGINGS" becomes "Leggings"; the first character is left as it is.
        return s.charAt(0) + s.substring(1).toLowerCase();
    }
}
