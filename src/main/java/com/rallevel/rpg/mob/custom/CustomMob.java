/*
 * Holds one custom mob definition that round-trips between a flat database row and live values.
 * fromRow reads every column, and toRow returns values in the same column order as the INSERT_SQL
 * placeholders. Effects and drops are packed as ';'-joined text, and equipment as a five-field
 * ','-joined string. Setters upper-case names and clamp numbers before storing. rollDrops parses
 * each "MATERIAL:amount:chance" entry only when rolling, so a malformed entry is skipped at that
 * point rather than at load.
 */
package com.rallevel.rpg.mob.custom;

import com.rallevel.rpg.mob.MobTier;
import com.rallevel.rpg.model.Element;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * One custom mob definition. Built on a vanilla base entity ({@link #entityType}); the
 * plugin scales it like any other mob and layers on the display name, a flat health/damage
 * override, starting equipment, potion effects, and a custom drop table.
 *
 * Persisted as a single row in {@code ss2_custom_mobs}; the small collections are stored as
 * delimiter-joined text so the whole thing maps to a flat row.
 */
public class CustomMob {

    /**
     * Lower-cased by the constructor, so ids differing only in case map to the same definition.
     */
    private final String id;
    private String displayName;
    private String entityType = "ZOMBIE";
    private int level = 10;
    private Element element = Element.PHYSICAL;
    private MobTier tier = MobTier.NORMAL;
    private double health = 0.0;        // 0 = use the scaled default
    private double damage = 0.0;        // 0 = use the scaled default
    private int xp = 0;
    private boolean nameVisible = true;
    /** Starting equipment by slot index (0=helmet,1=chest,2=legs,3=boots,4=hand). Material names, or null. */
    private final String[] equipment = new String[5];
    private final List<String> effects = new ArrayList<>();   // "EFFECT_TYPE:amplifier"
    private final List<String> drops = new ArrayList<>();     // "MATERIAL:amount:chance"
    private double lootChance = 0.0;    // clamped to 0..1

    /**
     * A null id throws here. For example, new CustomMob("Boss") gives id "boss" and displayName
     * "Boss".
     */
    public CustomMob(String id) { this.id = id.toLowerCase(); this.displayName = id; }

    // ---- persistence ----

    public static CustomMob fromRow(ResultSet r) throws SQLException {
        CustomMob m = new CustomMob(r.getString("id"));
        // A null or empty display name falls back to the already lower-cased id.
        m.displayName = orDefault(r.getString("display_name"), m.id);
        m.entityType = orDefault(r.getString("entity_type"), "ZOMBIE");
        // JDBC returns 0 for a NULL numeric column, and these assignments bypass the setters'
        // clamping.
        m.level = r.getInt("level");
        m.element = parseElement(r.getString("element"));
        m.tier = parseTier(r.getString("tier"));
        m.health = r.getDouble("health");
        m.damage = r.getDouble("damage");
        m.xp = r.getInt("xp");
        // Stored as an integer, and any non-zero value reads back as true.
        m.nameVisible = r.getInt("name_visible") != 0;
        // Both helpers reset their target first, so nothing from the constructor's defaults
        // survives.
        m.setEquipmentCsv(r.getString("equipment"));
        m.setListFrom(m.effects, r.getString("effects"));
        m.setListFrom(m.drops, r.getString("drops"));
        m.lootChance = r.getDouble("loot_chance");
        return m;
    }

    /** Upsert statement for one definition row; bind it with {@link #toRow()}. */
    public static final String INSERT_SQL =
            "REPLACE INTO ss2_custom_mobs (id, display_name, entity_type, level, element, tier, "
          + "health, damage, xp, name_visible, equipment, effects, drops, loot_chance) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    public Object[] toRow() {
        // The order must match the INSERT_SQL column list. Enums are written by name() so
        // parseElement and parseTier can read them back.
        return new Object[]{ id, displayName, entityType, level, element.name(), tier.name(),
                health, damage, xp, nameVisible ? 1 : 0, equipmentCsv(), join(effects), join(drops), lootChance };
    }

    private static String orDefault(String v, String d) { return (v == null || v.isEmpty()) ? d : v; }

    private static Element parseElement(String s) {
        if (s == null) return Element.PHYSICAL;
        // Matching is case-insensitive, and an unknown name yields PHYSICAL instead of failing the
        // whole row.
        try { return Element.valueOf(s.toUpperCase()); } catch (IllegalArgumentException e) { return Element.PHYSICAL; }
    }

    private static MobTier parseTier(String s) {
        if (s == null) return MobTier.NORMAL;
        try { return MobTier.valueOf(s.toUpperCase()); } catch (IllegalArgumentException e) { return MobTier.NORMAL; }
    }

    /** Join with ';' — never null (empty string instead). */
    private String join(List<String> list) {
        StringBuilder b = new StringBuilder();
        // For example, ["SPEED:1","REGENERATION:0"] becomes "SPEED:1;REGENERATION:0". An entry
        // containing ';' would reload as two entries.
        for (String s : list) { if (b.length() > 0) b.append(';'); b.append(s); }
        return b.toString();
    }

    private void setListFrom(List<String> target, String joined) {
        target.clear();
        if (joined == null || joined.isEmpty()) return;
        // Entries are trimmed and blanks dropped, so "A; ;B" reloads as [A, B].
        for (String s : joined.split(";")) { String t = s.trim(); if (!t.isEmpty()) target.add(t); }
    }

    private String equipmentCsv() {
        StringBuilder b = new StringBuilder();
        // Always writes five fields, leaving null slots empty. A helmet-only mob gives
        // "IRON_HELMET,,,,".
        for (int i = 0; i < equipment.length; i++) { if (i > 0) b.append(','); b.append(equipment[i] == null ? "" : equipment[i]); }
        return b.toString();
    }

    private void setEquipmentCsv(String csv) {
        for (int i = 0; i < equipment.length; i++) equipment[i] = null;
        if (csv == null || csv.isEmpty()) return;
        // The -1 limit keeps trailing empty fields so positions stay aligned with slots. Extra
        // fields are ignored, and missing ones leave later slots null.
        String[] parts = csv.split(",", -1);
        for (int i = 0; i < parts.length && i < equipment.length; i++) {
            String s = parts[i].trim();
            equipment[i] = s.isEmpty() ? null : s;
        }
    }

    // ---- accessors / mutators ----

    public String id() { return id; }
    public String displayName() { return displayName; }
    public void setDisplayName(String v) { this.displayName = v; }

    public String entityType() { return entityType; }
    /**
     * Upper-cased to match enum constant names. A null argument throws.
     */
    public void setEntityType(String v) { this.entityType = v.toUpperCase(); }

    public int level() { return level; }
    /**
     * Levels below 1 are raised to 1.
     */
    public void setLevel(int v) { this.level = Math.max(1, v); }

    public Element element() { return element; }
    public void setElement(Element v) { this.element = v; }

    public MobTier tier() { return tier; }
    public void setTier(MobTier v) { this.tier = v; }

    public double health() { return health; }
    public void setHealth(double v) { this.health = Math.max(0, v); }

    public double damage() { return damage; }
    public void setDamage(double v) { this.damage = Math.max(0, v); }

    public int xp() { return xp; }
    public void setXp(int v) { this.xp = Math.max(0, v); }

    public boolean nameVisible() { return nameVisible; }
    public void setNameVisible(boolean v) { this.nameVisible = v; }

    public double lootChance() { return lootChance; }
    /**
     * For example, 1.5 becomes 1 and -0.2 becomes 0.
     */
    public void setLootChance(double v) { this.lootChance = Math.max(0, Math.min(1, v)); }

    /**
     * These return the live lists, so callers edit them in place. Changes reach the database only
     * when the mob is saved again.
     */
    public List<String> effects() { return effects; }
    public List<String> drops() { return drops; }

    /**
     * An out-of-range index reads as null, the same as an empty slot.
     */
    public String equipment(int slotIndex) { return (slotIndex < 0 || slotIndex >= equipment.length) ? null : equipment[slotIndex]; }
    public void setEquipment(int slotIndex, String material) {
        if (slotIndex < 0 || slotIndex >= equipment.length) return;
        // A null or empty material clears the slot.
        equipment[slotIndex] = (material == null || material.isEmpty()) ? null : material.toUpperCase();
    }

    /** Resolve a slot name (helmet/chest/legs/boots/weapon/hand, by prefix) to an equipment index, or -1. */
    public static int slotIndex(String name) {
        // Prefixes are checked in order, so "legs" gives 2, "weapon" gives 4, and "offhand" gives
        // -1.
        if (name == null) return -1;
        name = name.toLowerCase();
        if (name.startsWith("helm")) return 0;
        if (name.startsWith("chest")) return 1;
        if (name.startsWith("leg")) return 2;
        if (name.startsWith("boot")) return 3;
        if (name.startsWith("weap") || name.startsWith("hand")) return 4;
        return -1;
    }

    /** Roll this mob's custom drop table. Empty list if no loot is defined. */
    public List<ItemStack> rollDrops(Random rng) {
        List<ItemStack> out = new ArrayList<>();
        for (String s : drops) {
            // For example, "DIAMOND:2:0.25" gives amount 2 with a 0.25 chance. A bare ":" splits
            // to an empty array and is skipped.
            String[] parts = s.split(":");
            if (parts.length < 1) continue;
            try {
                Material mat = Material.valueOf(parts[0].trim().toUpperCase());
                int amount = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
                double chance = parts.length > 2 ? Double.parseDouble(parts[2].trim()) : 1.0;
                // nextDouble is in [0,1), so a chance of 1.0 or more always drops, and 0 drops
                // only on an exact 0 roll. Non-positive amounts are skipped, and a bad material or
                // number is caught below.
                if (rng.nextDouble() <= chance && amount > 0) out.add(new ItemStack(mat, amount));
            } catch (Throwable ignored) { /* bad drop entry - skip */ }
        }
        return out;
    }
}
