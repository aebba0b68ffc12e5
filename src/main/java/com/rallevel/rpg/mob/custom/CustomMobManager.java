package com.rallevel.rpg.mob.custom;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.storage.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Custom mob definitions: create, persist (ss2_custom_mobs), and rebuild a configured
 * vanilla mob on spawn. A custom mob is the plugin's own stat layer applied on top of a vanilla
 * base entity, tagged with metadata so other systems can recognise it and roll its custom drops.
 */
public class CustomMobManager {

    /** Metadata key marking an entity as a custom mob; value = its definition id. */
    public static final String META_CUSTOM = "ss2_custom";

    /** Metadata key holding a custom mob's configured damage override; read by {@link #damageOverride}. */
    public static final String META_DAMAGE = "ss2_cdmg";

    private final RalleVelRPG plugin;
    private final Map<String, CustomMob> mobs = new ConcurrentHashMap<>();
    private final Random rng = new Random();

    public CustomMobManager(RalleVelRPG plugin) { this.plugin = plugin; }

    public void loadAll() {
        mobs.clear();
        Database db = plugin.database();
        // When the database is unavailable the map stays empty, since it was cleared above, so no
        // definitions exist until a later load.
        if (!db.isAvailable()) return;
        PreparedStatement ps = null; ResultSet rs = null;
        try {
            ps = db.prepare("SELECT * FROM ss2_custom_mobs");
            rs = ps.executeQuery();
            // Rows are keyed by the lower-cased id, so ids differing only in case collapse to the
            // last row read.
            while (rs.next()) { CustomMob m = CustomMob.fromRow(rs); mobs.put(m.id(), m); }
            plugin.getLogger().info("Loaded " + mobs.size() + " custom mob definition(s).");
        } catch (Throwable t) { plugin.getLogger().log(Level.WARNING, "Could not load custom mobs.", t); }
        finally { Database.close(rs); Database.close(ps); }
    }

    public CustomMob get(String id) { return id == null ? null : mobs.get(id.toLowerCase()); }
    public Collection<CustomMob> all() { return mobs.values(); }
    public boolean exists(String id) { return get(id) != null; }

    public CustomMob create(String id) {
        CustomMob m = new CustomMob(id);
        mobs.put(m.id(), m);
        save(m);
        return m;
    }

    public void save(CustomMob m) {
        if (m == null) return;
        // Re-putting keeps the in-memory map authoritative even for a definition not yet
        // registered; the write to the database is asynchronous.
        mobs.put(m.id(), m);
        plugin.database().executeAsync(CustomMob.INSERT_SQL, m.toRow());
    }

    public boolean delete(String id) {
        CustomMob m = mobs.remove(id.toLowerCase());
        if (m == null) return false;
        plugin.database().executeAsync("DELETE FROM ss2_custom_mobs WHERE id = ?", m.id());
        // Live mobs that reference it keep working (the metadata just won't resolve to a def).
        return true;
    }

    /**
     * Spawn one instance of a custom mob at a location: spawn the base entity, then apply the custom
     * definition's stats + identity. Returns the living entity, or null if the base type is invalid
     * or the spawn fails.
     */
    public LivingEntity spawn(CustomMob def, Location loc) {
        if (def == null || loc == null) return null;
        World world = loc.getWorld();
        if (world == null) return null;
        EntityType type;
        try { type = EntityType.valueOf(def.entityType()); } catch (IllegalArgumentException e) { return null; }
        // The internal-spawn bracket wraps only the spawn call, and finally ends it even when the
        // spawn throws, so the flag can't stay set.
        plugin.mobs().beginInternalSpawn();
        Entity e;
        try { e = world.spawnEntity(loc, type); }
        catch (Throwable t) { return null; }
        finally { plugin.mobs().endInternalSpawn(); }
        // Non-living base types such as items or vehicles are removed again, since stats cannot be
        // applied to them.
        if (!(e instanceof LivingEntity)) { try { e.remove(); } catch (Throwable ignored) {} return null; }
        LivingEntity living = (LivingEntity) e;
        apply(def, living);
        return living;
    }

    /** Apply a custom definition's stats + identity to an existing living entity. */
    public void apply(CustomMob def, LivingEntity living) {
        plugin.mobs().applyExplicit(living, def.level(), def.element(), def.tier(), color(def.displayName()));
        try { living.setCustomNameVisible(def.nameVisible()); } catch (Throwable ignored) {}
        if (def.health() > 0) {
            // Health is capped at four times the configured mob maximum, e.g. 400 when mobMaxHp is
            // 100. Max health is set before current health, so the new value isn't rejected as
            // above the old maximum.
            try { double max = Math.min(def.health(), plugin.config().mobMaxHp * 4.0); living.setMaxHealth(max); living.setHealth(max); } catch (Throwable ignored) {}
        }
        // Damage is only tagged when above zero; damageOverride then returns -1 for untagged mobs,
        // so the scaled default applies.
        if (def.damage() > 0) living.setMetadata(META_DAMAGE, new FixedMetadataValue(plugin, def.damage()));
        living.setMetadata(META_CUSTOM, new FixedMetadataValue(plugin, def.id()));
        applyEquipment(def, living);
        applyEffects(def, living);
    }

    private void applyEquipment(CustomMob def, LivingEntity living) {
        EntityEquipment eq;
        try { eq = living.getEquipment(); } catch (Throwable t) { return; }
        if (eq == null) return;
        for (int i = 0; i < 5; i++) {
            String matName = def.equipment(i);
            if (matName == null) continue;
            try {
                ItemStack stack = new ItemStack(Material.valueOf(matName));
                switch (i) {
                    // Drop chance 0 keeps configured gear from dropping; loot comes only from the
                    // drop table.
                    case 0: eq.setHelmet(stack); eq.setHelmetDropChance(0f); break;
                    case 1: eq.setChestplate(stack); eq.setChestplateDropChance(0f); break;
                    case 2: eq.setLeggings(stack); eq.setLeggingsDropChance(0f); break;
                    case 3: eq.setBoots(stack); eq.setBootsDropChance(0f); break;
                    // Slot 4 and any other index go to the main hand.
                    default: eq.setItemInHand(stack); eq.setItemInHandDropChance(0f); break;
                }
            } catch (Throwable ignored) { /* bad material name - skip */ }
        }
    }

    private void applyEffects(CustomMob def, LivingEntity living) {
        for (String s : def.effects()) {
            String[] parts = s.split(":");
            if (parts.length == 0) continue;
            int amp = 0;
            // A missing or non-numeric amplifier leaves it at 0, the base effect level.
            if (parts.length > 1) { try { amp = Integer.parseInt(parts[1].trim()); } catch (NumberFormatException ignored) {} }
            try {
                PotionEffectType type = PotionEffectType.getByName(parts[0].trim().toUpperCase());
                if (type == null) continue;
                // The duration of 536870911 ticks makes the effect last for the mob's lifetime in
                // practice.
                living.addPotionEffect(new PotionEffect(type, 536870911, amp), true); // very long duration, forced over existing effects
            } catch (Throwable ignored) { /* bad effect name - skip */ }
        }
    }

    /**
     * Turns '&' colour codes into the section-sign codes used in Minecraft text.
     */
    private String color(String s) { return s == null ? "" : s.replace('&', '§'); }

    // ---- identification + drop rolling ----

    /** The custom definition id tagged on an entity, or null if it is not a custom mob. */
    public String definitionIdOf(Entity e) {
        if (e == null || !e.hasMetadata(META_CUSTOM)) return null;
        // The first value that reads as a string wins; unreadable values are skipped.
        for (MetadataValue v : e.getMetadata(META_CUSTOM)) { try { String id = v.asString(); if (id != null) return id; } catch (Throwable ignored) {} }
        return null;
    }

    /** The definition for an entity, or null. Convenience over {@link #definitionIdOf} + {@link #get}. */
    public CustomMob definitionOf(Entity e) { return get(definitionIdOf(e)); }

    /** The custom damage override of an entity, or -1 if none / not a custom mob. */
    public double damageOverride(Entity e) {
        if (e == null || !e.hasMetadata(META_DAMAGE)) return -1;
        for (MetadataValue v : e.getMetadata(META_DAMAGE)) {
            // Only numeric values count; anything else is ignored, giving -1 if none qualifies.
            try { Object val = v.value(); if (val instanceof Number) return ((Number) val).doubleValue(); } catch (Throwable ignored) {}
        }
        return -1;
    }

    /** Roll a custom mob's drop table. */
    public List<ItemStack> rollDrops(CustomMob def) { return def == null ? new ArrayList<>() : def.rollDrops(rng); }
}
