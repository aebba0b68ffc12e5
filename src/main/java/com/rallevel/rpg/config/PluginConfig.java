/*
 * Copies the plug-in's YAML configuration into public fields, grouped by feature, so the rest of
 * the plug-in reads plain values instead of config paths. The constructor runs load() once.
 * Calling load() again overwrites the same fields and refills the same mobXp map in place, so any
 * object holding this instance sees the new values without fetching a new one. Skill settings are
 * never copied into fields. skill(), skillDouble() and skillInt() read them on every call from the
 * configuration object that the most recent load() stored.
 */
package com.rallevel.rpg.config;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.model.StatType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

/** Snapshot of the YAML-driven tunables. */
public class PluginConfig {

    /** Source of the configuration each load() reads. */
    private final RalleVelRPG plugin;
    /**
     * Configuration the last load() read the fields from; skill lookups below also read it
     * directly, so after /rpg reload they see the new values too.
     */
    private FileConfiguration cfg;

    // Leveling
    public int maxLevel;
    public int statPointsPerLevel;
    public double xpBase;
    public double xpExponent;
    public int defaultMobXp;
    /**
     * Per-entity XP overrides from "leveling.mob-xp". The map reference stays the same for the
     * object's lifetime, and each load() clears and refills its contents. Only keys that name a
     * valid EntityType end up in it.
     */
    public final Map<EntityType, Integer> mobXp = new HashMap<>();

    // Stats
    public double hpPerVitality;
    public double spPerIntelligence;
    public double attackPerStrength;
    public double bowBaseDamage;
    public double fistBaseDamage;

    // Defense
    public double defPerVitality;
    public double defConstant;
    public double defMaxReduction;

    // Dodge / crit
    public double dodgePerDex;
    public double dodgeCap;
    public double critBase;
    public double critPerDex;
    public double critCap;
    public double critMultiplier;

    // Regen
    public double spRegen;
    public double hpRegen;
    public int combatTagSeconds;

    // Soul charge
    public int soulChargePerHit;
    public int soulChargePerKill;
    public int soulMax;
    public double soulBaseDamage;
    public double soulPerInt;
    public double soulRadius;

    // Mob scaling
    public boolean mobsEnabled;
    public boolean mobHostileOnly;
    public int mobMinLevel;
    public int mobMaxLevel;
    public double mobBlocksPerLevel;
    public int mobLevelJitter;
    public double mobHpPerLevel;
    public double mobMaxHp;
    public double mobBaseDamage;
    public double mobDamagePerLevel;
    public double mobXpPerLevel;
    public double mobElementChance;
    public double mobStrongMultiplier;
    public double mobWeakMultiplier;
    public double mobDropMultiplier;
    public boolean mobNames;
    public boolean mobNamesVisible;
    public boolean mobNameNormals;

    // Dungeons
    public int catacombsMaxLevel;
    public double catacombsXpBase;
    public double catacombsXpExponent;
    public int roleMaxLevel;
    public double roleXpBase;
    public double roleXpExponent;

    // Spawner
    public boolean spawnerEnabled;
    public double spawnerMinTps;
    public int spawnerGlobalCap;
    public int spawnerRegionsPerCycle;

    // Update checker
    public boolean updateCheckerEnabled;
    public String updateCheckerSlug;
    public String updateCheckerBaseUrl;
    public int updateCheckerIntervalHours;

    // Sword charge
    public boolean swordChargeEnabled;
    public int swordChargeMax;
    public int swordChargeTicksPerCount;
    public int swordChargeMinToTrigger;
    public double swordChargeBonusPerLevel;
    /**
     * Null when the configured stat name is blank. Otherwise it holds whatever StatType.fromInput
     * returns for the trimmed name.
     */
    public StatType swordChargeScalingStat;
    public double swordChargeBonusPerStatPoint;
    public double swordChargeMaxBonus;
    public double swordChargeRange;
    public double swordChargeConeAngle;
    public double swordChargeCooldownSeconds;
    public double swordChargeSpCost;
    public boolean swordChargeAllowPvp;
    public boolean swordChargeSlowness;
    public int swordChargeSlowAmplifier;
    public boolean swordChargeHologram;
    public String swordChargeHologramFormat;
    public double swordChargeHologramHeight;
    /**
     * Each sound field holds an ordered list of sound names from the configuration. When the list
     * is missing or empty, a two-name default is used.
     */
    public String[] swordChargeTickSounds;
    public String[] swordChargeExecuteSounds;
    public String[] swordChargeFizzleSounds;

    // HUD / messages
    public boolean hudDefault;
    public String hudTitle;
    public String messagePrefix;

    public PluginConfig(RalleVelRPG plugin) {
        this.plugin = plugin;
        // Running load() here means every field and cfg are filled before any caller can read
        // them. The skill lookups would dereference a null cfg otherwise.
        load();
    }

    /**
     * Re-reads every tunable from the plug-in's current configuration (reloadConfig() replaces
     * it with a new object), overwriting the public fields in place; any missing key falls back
     * to the default written beside it.
     */
    public void load() {
        // cfg is replaced first so the skill lookups and the fields read below come from the same
        // configuration object.
        cfg = plugin.getConfig();
        // Bukkit's getInt/getDouble with a default return that default when the path is missing or
        // holds a non-numeric value. So a mistyped "max-level: abc" quietly becomes 200.
        maxLevel            = cfg.getInt("leveling.max-level", 200);
        statPointsPerLevel  = cfg.getInt("leveling.stat-points-per-level", 4);
        xpBase              = cfg.getDouble("leveling.xp-base", 25);
        xpExponent          = cfg.getDouble("leveling.xp-exponent", 1.85);
        defaultMobXp        = cfg.getInt("leveling.default-mob-xp", 12);

        // Clearing before refilling stops entries deleted from the YAML from surviving a reload.
        mobXp.clear();
        ConfigurationSection xpSec = cfg.getConfigurationSection("leveling.mob-xp");
        if (xpSec != null) {
            // getKeys(false) returns only the direct children of the section. Each name is
            // upper-cased before lookup, so "zombie: 20" is stored as ZOMBIE → 20.
            for (String key : xpSec.getKeys(false)) {
                try {
                    mobXp.put(EntityType.valueOf(key.toUpperCase()), xpSec.getInt(key));
                } catch (IllegalArgumentException ignored) {
                    // Bad entity names are skipped rather than failing the plugin load.
                }
            }
        }

        hpPerVitality       = cfg.getDouble("stats.hp-per-vitality", 3);
        spPerIntelligence   = cfg.getDouble("stats.sp-per-intelligence", 2);
        attackPerStrength   = cfg.getDouble("stats.attack-per-strength", 1);
        bowBaseDamage       = cfg.getDouble("stats.bow-base-damage", 6);
        fistBaseDamage      = cfg.getDouble("stats.fist-base-damage", 1);

        defPerVitality      = cfg.getDouble("defense.per-vitality", 1);
        defConstant         = cfg.getDouble("defense.constant", 100);
        defMaxReduction     = cfg.getDouble("defense.max-reduction", 0.85);

        dodgePerDex         = cfg.getDouble("dodge.per-dexterity", 0.0025);
        dodgeCap            = cfg.getDouble("dodge.cap", 0.60);

        critBase            = cfg.getDouble("crit.base-chance", 0.05);
        critPerDex          = cfg.getDouble("crit.per-dexterity", 0.0015);
        critCap             = cfg.getDouble("crit.cap", 0.75);
        critMultiplier      = cfg.getDouble("crit.multiplier", 2.0);

        spRegen             = cfg.getDouble("regen.sp-per-second", 1);
        hpRegen             = cfg.getDouble("regen.hp-per-second", 2);
        combatTagSeconds    = cfg.getInt("regen.combat-tag-seconds", 6);

        soulChargePerHit    = cfg.getInt("soul.charge-per-hit", 3);
        soulChargePerKill   = cfg.getInt("soul.charge-per-kill", 10);
        soulMax             = cfg.getInt("soul.max-charge", 100);
        soulBaseDamage      = cfg.getDouble("soul.base-damage", 25);
        soulPerInt          = cfg.getDouble("soul.per-intelligence", 1.25);
        soulRadius          = cfg.getDouble("soul.radius", 6);

        mobsEnabled         = cfg.getBoolean("mobs.enabled", true);
        mobHostileOnly      = cfg.getBoolean("mobs.hostile-only", true);
        mobMinLevel         = cfg.getInt("mobs.min-level", 1);
        mobMaxLevel         = cfg.getInt("mobs.max-level", 100);
        mobBlocksPerLevel   = cfg.getDouble("mobs.blocks-per-level", 150);
        mobLevelJitter      = cfg.getInt("mobs.level-jitter", 2);
        mobHpPerLevel       = cfg.getDouble("mobs.hp-per-level", 0.09);
        mobMaxHp            = cfg.getDouble("mobs.max-health", 800);
        mobBaseDamage       = cfg.getDouble("mobs.base-damage", 4);
        mobDamagePerLevel   = cfg.getDouble("mobs.damage-per-level", 0.85);
        mobXpPerLevel       = cfg.getDouble("mobs.xp-per-level", 0.18);
        mobElementChance    = cfg.getDouble("mobs.element-chance", 0.45);
        mobStrongMultiplier = cfg.getDouble("mobs.strong-multiplier", 1.5);
        mobWeakMultiplier   = cfg.getDouble("mobs.weak-multiplier", 0.7);
        mobDropMultiplier   = cfg.getDouble("mobs.drop-multiplier", 1.0);
        mobNames            = cfg.getBoolean("mobs.show-names", true);
        mobNamesVisible     = cfg.getBoolean("mobs.names-always-visible", false);
        mobNameNormals      = cfg.getBoolean("mobs.name-normal-mobs", false);

        catacombsMaxLevel   = cfg.getInt("catacombs.max-level", 50);
        catacombsXpBase     = cfg.getDouble("catacombs.xp-base", 60);
        catacombsXpExponent = cfg.getDouble("catacombs.xp-exponent", 1.75);
        roleMaxLevel        = cfg.getInt("catacombs.role-max-level", 50);
        roleXpBase          = cfg.getDouble("catacombs.role-xp-base", 40);
        roleXpExponent      = cfg.getDouble("catacombs.role-xp-exponent", 1.7);

        spawnerEnabled          = cfg.getBoolean("spawner.enabled", true);
        spawnerMinTps           = cfg.getDouble("spawner.min-tps", 17);
        spawnerGlobalCap        = cfg.getInt("spawner.global-cap", 200);
        spawnerRegionsPerCycle  = cfg.getInt("spawner.regions-per-cycle", 8);

        updateCheckerEnabled        = cfg.getBoolean("update-checker.enabled", true);
        updateCheckerSlug           = cfg.getString("update-checker.project-slug", "shiningsoulrpg");
        updateCheckerBaseUrl        = cfg.getString("update-checker.base-url", "https://dev.bukkit.org/projects/");
        updateCheckerIntervalHours  = cfg.getInt("update-checker.interval-hours", 12);

        swordChargeEnabled              = cfg.getBoolean("sword-charge.enabled", true);
        // Clamped to at least 1, so a configured 0 or -5 becomes 1. swordChargeMinToTrigger below
        // is not clamped and can exceed this maximum.
        swordChargeMax                  = Math.max(1, cfg.getInt("sword-charge.max-charge", 10));
        // Also clamped to at least 1. For example, "ticks-per-count: 0" is read as 1.
        swordChargeTicksPerCount        = Math.max(1, cfg.getInt("sword-charge.ticks-per-count", 4));
        swordChargeMinToTrigger         = cfg.getInt("sword-charge.min-charge-to-trigger", 1);
        swordChargeBonusPerLevel        = cfg.getDouble("sword-charge.damage-bonus-per-charge", 0.10);
        // "STRENGTH" is used only when the key is absent. An explicit empty string or whitespace
        // yields null and takes the null branch below.
        String statName = cfg.getString("sword-charge.stat-scaling.stat", "STRENGTH");
        swordChargeScalingStat          = statName == null || statName.trim().isEmpty()
                ? null : StatType.fromInput(statName.trim());
        swordChargeBonusPerStatPoint    = cfg.getDouble("sword-charge.stat-scaling.bonus-per-point", 0.002);
        swordChargeMaxBonus             = cfg.getDouble("sword-charge.max-damage-bonus", 2.0);
        swordChargeRange                = cfg.getDouble("sword-charge.teleport-range", 8);
        swordChargeConeAngle            = cfg.getDouble("sword-charge.cone-angle", 30);
        swordChargeCooldownSeconds      = cfg.getDouble("sword-charge.cooldown-seconds", 8);
        swordChargeSpCost               = cfg.getDouble("sword-charge.sp-cost", 0);
        swordChargeAllowPvp             = cfg.getBoolean("sword-charge.allow-pvp", false);
        swordChargeSlowness             = cfg.getBoolean("sword-charge.slowness-while-charging", true);
        swordChargeSlowAmplifier        = cfg.getInt("sword-charge.slowness-amplifier", 1);
        swordChargeHologram             = cfg.getBoolean("sword-charge.hologram.enabled", true);
        swordChargeHologramFormat       = cfg.getString("sword-charge.hologram.format",
                "&b&l{count}&7/&f{max}");
        swordChargeHologramHeight       = cfg.getDouble("sword-charge.hologram.height-offset", 2.2);
        // A non-empty configured list replaces the defaults entirely rather than adding to them.
        swordChargeTickSounds           = stringArray(cfg, "sword-charge.sounds.charge-tick",
                "NOTE_PLING", "BLOCK_NOTE_BLOCK_PLING");
        swordChargeExecuteSounds        = stringArray(cfg, "sword-charge.sounds.execute",
                "ENDERMAN_TELEPORT", "ENTITY_ENDERMAN_TELEPORT");
        swordChargeFizzleSounds         = stringArray(cfg, "sword-charge.sounds.fizzle",
                "VILLAGER_NO", "ENTITY_VILLAGER_NO");

        hudDefault          = cfg.getBoolean("hud.default-enabled", true);
        hudTitle            = cfg.getString("hud.title", "&6&lShining Soul &eII");

        messagePrefix       = cfg.getString("messages.prefix", "&6&lSS2&r &8\u00bb &7");
    }

    /**
     * The skill name is lower-cased, so skill("Fireball") reads "skills.fireball". The result is
     * null when no such section exists. A null key throws a NullPointerException.
     */
    public ConfigurationSection skill(String key) {
        return cfg.getConfigurationSection("skills." + key.toLowerCase());
    }

    /**
     * Only the skill name is lower-cased. The inner key is used exactly as given. For example,
     * skillDouble("Fireball", "damage", 5) reads "skills.fireball.damage" and returns 5 when that
     * value is missing or not numeric.
     */
    public double skillDouble(String skill, String key, double def) {
        return cfg.getDouble("skills." + skill.toLowerCase() + "." + key, def);
    }

    /**
     * Same path rule as skillDouble: skillInt("Dash", "cooldown", 3) reads "skills.dash.cooldown",
     * falling back to 3.
     */
    public int skillInt(String skill, String key, int def) {
        return cfg.getInt("skills." + skill.toLowerCase() + "." + key, def);
    }

    /**
     * A missing path or an empty list both return the given defaults. Any non-empty list is copied
     * into a new array in its configured order.
     */
    private static String[] stringArray(FileConfiguration config, String path, String... defaults) {
        List<String> values = config.getStringList(path);
        return values == null || values.isEmpty() ? defaults : values.toArray(new String[0]);
    }
}
