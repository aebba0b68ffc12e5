package com.rallevel.rpg.mob;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.item.ItemFactory;
import com.rallevel.rpg.model.Element;
import com.rallevel.rpg.model.Rarity;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;

/**
 * Makes monsters stronger depending on where they spawn and gives
 * them an element, tier, level, loot and kill rewards.
 *
 * Responsibilities:
 *  - {@link #initialize(LivingEntity)} assigns a level/element/tier via entity
 *    metadata and scales the mob's HP + displays a nameplate.
 *  - {@link #dataFor(LivingEntity)} recovers that data (lazily initializing
 *    entities that were not initialized yet).
 *  - {@link #elementMultiplier(Element, Element)} implements a rock-paper-
 *    scissors damage modifier.
 *  - {@link #attackDamageFor(LivingEntity, MobData)} computes the mob's hit,
 *    scaled by area level + tier so named/boss mobs hit much harder.
 *  - {@link #xpReward(MobData, int)} / {@link #rollLoot(MobData)} scale rewards
 *    with level and tier.
 */
public class MobManager {

    private static final String META_LEVEL = "ss2_level";
    private static final String META_ELEMENT = "ss2_element";
    private static final String META_TIER = "ss2_tier";

    private final RalleVelRPG plugin;
    private final Random rng = new Random();

    /**
     * Guard flag: code that spawns mobs to be commanded/scaled elsewhere
     * marks the spawn so MobListener doesn't auto-level it with a random tier.
     */
    private boolean internalSpawn = false;

    public void beginInternalSpawn() { internalSpawn = true; }
    public void endInternalSpawn() { internalSpawn = false; }
    public boolean isInternalSpawn() { return internalSpawn; }

    /** Rock-paper-scissors cycle for elemental damage. Beats-> target. */
    private static final Map<Element, Element> BEATS = new EnumMap<>(Element.class);
    static {
        BEATS.put(Element.FIRE, Element.ICE);
        BEATS.put(Element.ICE, Element.THUNDER);
        BEATS.put(Element.THUNDER, Element.FIRE);
        BEATS.put(Element.LIGHT, Element.DARK);
        BEATS.put(Element.DARK, Element.LIGHT);
    }

    /** Extra hostile entities not covered by extends Monster. */
    private static final Set<String> EXTRA_HOSTILE = new HashSet<>(Arrays.asList(
            "SLIME", "MAGMA_CUBE", "GHAST", "ENDER_DRAGON", "WITHER", "PHANTOM",
            "SHULKER", "HOGLIN", "ZOGLIN", "WARDEN", "PIGLIN_BRUTE", "RAVAGER"));

    public static final class MobData {
        public final int level;
        public final Element element;
        public final MobTier tier;

        MobData(int level, Element element, MobTier tier) {
            this.level = level;
            this.element = element;
            this.tier = tier;
        }
    }

    /**
     * Returned for non-monsters: level 1, PHYSICAL, NORMAL, so callers never get null.
     */
    private static final MobData NEUTRAL = new MobData(1, Element.PHYSICAL, MobTier.NORMAL);

    public MobManager(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /** True if this entity should be managed as a "monster" by the RPG layer. */
    public boolean isMonster(LivingEntity entity) {
        if (entity == null || entity instanceof Player) {
            return false;
        }
        // Entities already stamped with a tier are always monsters,
        // regardless of mob settings.
        if (entity.hasMetadata(META_TIER)) {
            return true;
        }
        if (entity instanceof ArmorStand) {
            return false;
        }
        // Guarded because Tameable or isTamed may be unavailable on some server versions.
        try {
            if (entity instanceof Tameable && ((Tameable) entity).isTamed()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        if (!plugin.config().mobHostileOnly) {
            return true;
        }
        if (entity instanceof Monster) {
            return true;
        }
        if (entity instanceof Slime) {
            return true;
        }
        try {
            return EXTRA_HOSTILE.contains(entity.getType().name());
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean isInitialized(LivingEntity entity) {
        return entity.hasMetadata(META_LEVEL);
    }

    /** Assigns level/element/tier and scales HP. Idempotent. */
    public MobData initialize(LivingEntity entity) {
        if (!isMonster(entity)) {
            return NEUTRAL;
        }
        if (isInitialized(entity)) {
            return dataFor(entity);
        }

        // The tier depends on the level: level goes to depth, and depth biases the tier roll.
        int level = levelForLocation(entity.getLocation());
        double depth = depthFactor(level);
        MobTier tier = MobTier.roll(rng, depth);
        Element element = rollElement();

        // Metadata is in-memory only, so after a reload or chunk unload the mob is rolled again
        // when dataFor next sees it. It still has its scaled max health then, so scaling starts
        // again from the type's own and the mob keeps its share of health.
        entity.setMetadata(META_LEVEL, new FixedMetadataValue(plugin, level));
        entity.setMetadata(META_ELEMENT, new FixedMetadataValue(plugin, element.name()));
        entity.setMetadata(META_TIER, new FixedMetadataValue(plugin, tier.name()));

        MobData data = new MobData(level, element, tier);
        double share = entity.getHealth() / entity.getMaxHealth();
        try { entity.resetMaxHealth(); } catch (Throwable ignored) {}
        applyScaling(entity, data);
        try { entity.setHealth(entity.getMaxHealth() * share); } catch (Throwable ignored) {}
        applyName(entity, data);
        return data;
    }

    private void applyScaling(LivingEntity entity, MobData data) {
        double baseMax;
        try {
            baseMax = entity.getMaxHealth();
        } catch (Throwable t) {
            baseMax = 20;
        }
        // A non-positive max health falls back to 20 so the scaling below is never zero.
        if (baseMax <= 0) {
            baseMax = 20;
        }
        // Example: 20 HP, level 10, 0.1 per level, ELITE 2.1 gives 20 * 2 * 2.1 = 84, then capped
        // at mobMaxHp.
        double scaled = baseMax * (1 + data.level * plugin.config().mobHpPerLevel)
                * data.tier.hpMultiplier();
        double capped = Math.min(scaled, plugin.config().mobMaxHp);
        // At least 1, since setMaxHealth rejects values of 0 or less.
        capped = Math.max(1, capped);
        try {
            // setMaxHealth comes before setHealth so the health value stays within the new
            // maximum.
            entity.setMaxHealth(capped);
            entity.setHealth(capped);
        } catch (Throwable ignored) {
        }
    }

    private void applyName(LivingEntity entity, MobData data) {
        if (!plugin.config().mobNames) {
            return;
        }
        // Normal-tier mobs are only named when configured.
        if (!data.tier.isNamed() && !plugin.config().mobNameNormals) {
            return;
        }
        String base = prettyType(entity);
        String name = ChatColor.DARK_GRAY + "[" + ChatColor.GRAY + "Lv" + data.level + ChatColor.DARK_GRAY + "] "
                + data.element.color()
                + (data.tier.isNamed() ? data.tier.title() + " " : "")
                + base;
        try {
            entity.setCustomName(name);
            // Named-tier nameplates are visible only when configured; NORMAL names show only on
            // hover.
            entity.setCustomNameVisible(data.tier.isNamed() && plugin.config().mobNamesVisible);
        } catch (Throwable ignored) {
        }
    }

    private String prettyType(LivingEntity entity) {
        String raw;
        try {
            raw = entity.getType().name();
        } catch (Throwable t) {
            return "Monster";
        }
        // ZOMBIE_VILLAGER becomes "Zombie Villager"; empty parts from double underscores are
        // skipped.
        String[] parts = raw.toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sb.length() == 0 ? "Monster" : sb.toString();
    }

    /**
     * Explicitly stamps a level/element/tier/title onto an entity and scales
     * its HP, instead of the random roll. The given title (if any) becomes the
     * custom name, visible for tiers other than NORMAL.
     */
    public MobData applyExplicit(LivingEntity entity, int level, Element element,
                                 MobTier tier, String title) {
        if (entity == null) {
            return NEUTRAL;
        }
        // Overwrites any earlier random roll; no name is applied unless a title is given.
        entity.setMetadata(META_LEVEL, new FixedMetadataValue(plugin, level));
        entity.setMetadata(META_ELEMENT, new FixedMetadataValue(plugin, element.name()));
        entity.setMetadata(META_TIER, new FixedMetadataValue(plugin, tier.name()));
        MobData data = new MobData(level, element, tier);
        applyScaling(entity, data);
        if (title != null) {
            try {
                entity.setCustomName(title);
                entity.setCustomNameVisible(tier != MobTier.NORMAL);
            } catch (Throwable ignored) {
            }
        }
        return data;
    }

    public MobData dataFor(LivingEntity entity) {
        if (!isMonster(entity)) {
            return NEUTRAL;
        }
        // A monster with no level stamp is rolled here, so reading data can also scale its HP and
        // name it.
        if (!entity.hasMetadata(META_LEVEL)) {
            return initialize(entity);
        }
        int level = readInt(entity, META_LEVEL, 1);
        Element element = Element.PHYSICAL;
        MobTier tier = MobTier.NORMAL;
        // Stored names that no longer match an enum constant fall back to PHYSICAL / NORMAL
        // instead of failing.
        try {
            element = Element.valueOf(readString(entity, META_ELEMENT, "PHYSICAL"));
        } catch (Exception ignored) {
        }
        try {
            tier = MobTier.valueOf(readString(entity, META_TIER, "NORMAL"));
        } catch (Exception ignored) {
        }
        return new MobData(level, element, tier);
    }

    private int readInt(LivingEntity entity, String key, int fallback) {
        // The first value that converts wins; an entity may hold values from several plugins under
        // the same key.
        for (MetadataValue v : entity.getMetadata(key)) {
            try {
                return v.asInt();
            } catch (Throwable t) {
                // ignore and fall through
            }
        }
        return fallback;
    }

    private String readString(LivingEntity entity, String key, String fallback) {
        for (MetadataValue v : entity.getMetadata(key)) {
            try {
                String s = v.asString();
                if (s != null) {
                    return s;
                }
            } catch (Throwable t) {
            }
        }
        return fallback;
    }

    // ------------------------------------------------------------------
    // Level / depth
    // ------------------------------------------------------------------

    public int levelForLocation(Location loc) {
        int min = plugin.config().mobMinLevel;
        int max = plugin.config().mobMaxLevel;
        // At least one block per level, which also rules out dividing by zero.
        double blocksPerLevel = Math.max(1, plugin.config().mobBlocksPerLevel);
        double distance;
        try {
            Location spawn = loc.getWorld().getSpawnLocation();
            // A location in another world than the spawn makes distance throw; it then counts as
            // distance 0 (minimum level).
            distance = loc.distance(spawn);
        } catch (Throwable t) {
            distance = 0;
        }
        // Example: min 1, 100 blocks per level, 450 blocks away gives 1 + 4 = 5, then jitter of
        // plus or minus mobLevelJitter, clamped to min..max.
        int level = min + (int) Math.floor(distance / blocksPerLevel);
        int jitter = plugin.config().mobLevelJitter;
        if (jitter > 0) {
            level += rng.nextInt(jitter * 2 + 1) - jitter;
        }
        return Math.max(min, Math.min(level, max));
    }

    private double depthFactor(int level) {
        int min = plugin.config().mobMinLevel;
        // When max <= min, the divisor is forced to 1 so depth stays finite.
        int max = Math.max(min + 1, plugin.config().mobMaxLevel);
        // Maps min..max onto 0..1; for min 1 and max 51, level 26 gives 0.5.
        double f = (level - min) / (double) (max - min);
        return Math.max(0, Math.min(1, f));
    }

    // ------------------------------------------------------------------
    // Element
    // ------------------------------------------------------------------

    private Element rollElement() {
        // mobElementChance is the probability of a non-physical element; a value of 1 or more
        // always picks one.
        if (rng.nextDouble() > plugin.config().mobElementChance) {
            return Element.PHYSICAL;
        }
        Element[] all = Element.values();
        // Skip PHYSICAL when assigning a real element.
        return all[1 + rng.nextInt(all.length - 1)];
    }

    // ------------------------------------------------------------------
    // Combat helpers
    // ------------------------------------------------------------------

    /**
     * The attack a mob actually lands: the custom mob's damage override when
     * one is set, otherwise the level/tier-scaled formula.
     */
    public double attackDamageFor(LivingEntity mob, MobData data) {
        double override = plugin.customMobs().damageOverride(mob);
        // A negative override means "none", so an override of 0 still applies and deals no damage.
        return override >= 0 ? override : attackDamage(data);
    }

    public double attackDamage(MobData data) {
        return (plugin.config().mobBaseDamage + data.level * plugin.config().mobDamagePerLevel)
                * data.tier.damageMultiplier();
    }

    /**
     * Elemental multiplier between two attacking/defending elements.
     * PHYSICAL never gains an advantage.
     */
    public double elementMultiplier(Element attacker, Element defender) {
        if (attacker == null || defender == null) {
            return 1.0;
        }
        if (attacker == Element.PHYSICAL || defender == Element.PHYSICAL) {
            return 1.0;
        }
        // Strong and weak only apply inside a cycle; FIRE against LIGHT gives 1.0.
        if (BEATS.get(attacker) == defender) {
            return plugin.config().mobStrongMultiplier;
        }
        if (BEATS.get(defender) == attacker) {
            return plugin.config().mobWeakMultiplier;
        }
        return 1.0;
    }

    public int xpReward(MobData data, int base) {
        // Example: base 10, level 5, 0.1 per level, CHAMPION 4.5 gives 10 * 1.5 * 4.5 = 67.5,
        // rounded to 68.
        double scaled = base * (1 + data.level * plugin.config().mobXpPerLevel)
                * data.tier.xpMultiplier();
        return Math.max(1, (int) Math.round(scaled));
    }

    // ------------------------------------------------------------------
    // Loot
    // ------------------------------------------------------------------

    /** Rolls for extra loot on kill. Returns null if nothing should drop. */
    public ItemStack rollLoot(MobData data) {
        // A product of 1 or more always drops; BOSS has a drop chance of 1.0 before the
        // multiplier.
        double chance = data.tier.dropChance() * plugin.config().mobDropMultiplier;
        if (rng.nextDouble() > chance) {
            return null;
        }
        Rarity rarity = rollRarity(data);
        return ItemFactory.create(rarity, ItemFactory.randomSlot());
    }

    /** Weighted rarity roll biased upward by depth and tier. */
    private Rarity rollRarity(MobData data) {
        double depth = depthFactor(data.level);
        // Depends on MobTier declaration order; reordering the tiers changes loot odds.
        double tierBonus = data.tier.ordinal() * 0.35;   // NORMAL 0 .. BOSS 1.05
        double boost = depth + tierBonus;

        int total = 0;
        Rarity[] rarities = Rarity.values();
        int[] weights = new int[rarities.length];
        for (int i = 0; i < rarities.length; i++) {
            Rarity r = rarities[i];
            double w = r.dropWeight();
            // Common items shrink, rare+ items grow as boost rises.
            if (r == Rarity.COMMON) {
                w *= Math.max(0.15, 1.0 - boost * 0.55);
            } else {
                // Later rarity constants grow faster (i/2), so the order of the Rarity
                // declarations matters.
                w *= 1.0 + boost * 1.1 * (i / 2.0);
            }
            // Each weight is at least 1, so every rarity stays possible and total is never 0 for
            // nextInt.
            weights[i] = Math.max(1, (int) Math.round(w));
            total += weights[i];
        }
        int roll = rng.nextInt(total);
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0) {
                return rarities[i];
            }
        }
        // Not reachable while the weights sum to total; kept as a compile-time fallback.
        return Rarity.COMMON;
    }

    // ------------------------------------------------------------------
    // Messaging
    // ------------------------------------------------------------------

    public void announceKill(Player player, MobData data, ItemStack loot) {
        if (!data.tier.isNamed()) {
            return;
        }
        player.sendMessage(data.tier.color() + data.tier.title() + " slain! "
                + ChatColor.GRAY + "(Lv" + data.level + " " + data.element.colored() + ChatColor.GRAY + ")");
        if (loot != null) {
            player.sendMessage(ChatColor.GRAY + "It dropped something.");
        }
    }
}
