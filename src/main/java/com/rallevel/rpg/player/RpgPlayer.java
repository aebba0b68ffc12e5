/*
 * Holds one player's runtime state: class, level, xp, points, a base value per StatType, the HP
 * and SP pools, soul charge, flags, dungeon progress, the last combat time and cooldown expiries.
 * recalcMax derives the maximum pools from effective vitality and intelligence times the
 * configured rates plus equipment bonuses, and it does nothing until bindConfig has been called.
 * The pool setters clamp to the range 0 to max, and the dungeon counters and essence are floored
 * at 0, while level, xp, stat points and base stats are stored exactly as given.
 */
package com.rallevel.rpg.player;

import com.rallevel.rpg.config.PluginConfig;
import com.rallevel.rpg.dungeon.DungeonClass;
import com.rallevel.rpg.dungeon.Essence;
import com.rallevel.rpg.item.ItemStats;
import com.rallevel.rpg.model.RpgClass;
import com.rallevel.rpg.model.StatType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Runtime state for one player: class, level, stats, resource pools,
 * cooldowns and combat tagging. Max HP/SP are recomputed from the
 * configured rates in recalcMax.
 */
public class RpgPlayer {

    private final UUID uuid;
    private RpgClass rpgClass;            // null until the player picks a class

    private int level = 1;
    private int xp = 0;
    private int statPoints = 0;

    /**
     * The constructor puts 0 for every StatType, so all keys are present from creation.
     */
    private final Map<StatType, Integer> base = new EnumMap<>(StatType.class);

    // Pools
    private double currentHp = 20.0;
    private double maxHp = 20.0;
    private double currentSp = 0.0;
    private double maxSp = 0.0;
    private int soulCharge = 0;

    // UI / progression flags
    private boolean hudEnabled = true;
    private boolean darkWizardUnlocked = false;

    // Dungeon / Catacombs progression
    private int catacombsLevel = 0;
    private int catacombsXp = 0;
    private final Map<Essence, Integer> essence = new EnumMap<>(Essence.class);
    private final Map<DungeonClass, Integer> roleLevel = new EnumMap<>(DungeonClass.class);
    private final Map<DungeonClass, Integer> roleXp = new EnumMap<>(DungeonClass.class);

    // Combat / abilities
    private long lastCombat = 0L;
    /**
     * Maps a key to its stored expiry value; getCooldown returns 0 for keys never set.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();

    private PluginConfig cfgRef; // bound after creation so recalcMax can use config rules

    public RpgPlayer(UUID uuid) {
        this.uuid = uuid;
        for (StatType s : StatType.values()) base.put(s, 0);
    }

    public UUID getUuid() { return uuid; }

    // --- Class ---
    public boolean hasClass() { return rpgClass != null; }
    public RpgClass getRpgClass() { return rpgClass; }

    /** Applies a class, seeding base stats from the class sheet. */
    public void chooseClass(RpgClass cls, PluginConfig cfg) {
        this.rpgClass = cls;
        // Replaces every base stat with the class sheet value, discarding earlier allocations.
        for (StatType s : StatType.values()) base.put(s, cls.base(s));
        // Grant points for every level above 1.
        this.statPoints = Math.max(0, (level - 1) * cfg.statPointsPerLevel);
        // The config passed in supplies only the point rate; recalcMax reads the bound cfgRef, and
        // without one the maximums keep their previous values.
        recalcMax(null);
        // Assigned directly rather than through the setters, which fills both pools to the new
        // maximum.
        this.currentHp = maxHp;
        this.currentSp = maxSp;
        this.soulCharge = 0;
    }

    /** Clears class/stat progression while preserving dungeon progress. */
    public void resetCharacter() {
        // The HUD flag, the unlock flag, dungeon data and the combat timestamp are left untouched.
        this.rpgClass = null;
        this.level = 1;
        this.xp = 0;
        this.statPoints = 0;
        for (StatType s : StatType.values()) base.put(s, 0);
        this.maxHp = 20.0;
        this.currentHp = 20.0;
        this.maxSp = 0.0;
        this.currentSp = 0.0;
        this.soulCharge = 0;
        this.cooldowns.clear();
    }

    // --- Stats ---
    public int getBase(StatType s) { return base.getOrDefault(s, 0); }
    /**
     * No floor is applied here, because getEffective floors the combined value when it is read.
     */
    public void addBase(StatType s, int amt) { base.merge(s, amt, Integer::sum); }
    public void setBase(StatType s, int v) { base.put(s, v); }

    /** base + equipment bonuses, floored at 0. */
    public int getEffective(StatType s, ItemStats.Bonuses b) {
        int v = getBase(s);
        // Bonuses may be negative: a base of 3 with a bonus of -5 gives 0.
        if (b != null) v += b.stat(s);
        return Math.max(0, v);
    }

    // --- Progression ---
    public int getLevel() { return level; }
    public void setLevel(int l) { this.level = l; }
    public int getXp() { return xp; }
    public void setXp(int x) { this.xp = x; }
    public int getStatPoints() { return statPoints; }
    public void setStatPoints(int p) { this.statPoints = p; }
    public void addStatPoints(int p) { this.statPoints += p; }

    public void bindConfig(PluginConfig cfg) { this.cfgRef = cfg; }

    /** Recomputes max HP/SP from effective vitality/intelligence + configured rates. */
    public void recalcMax(ItemStats.Bonuses b) {
        if (cfgRef == null) return;
        int vit = getEffective(StatType.VITALITY, b);
        int intl = getEffective(StatType.INTELLIGENCE, b);
        // Example: vitality 10 at 2.0 HP per point plus a 5 HP item bonus gives 25.
        double hp = vit * cfgRef.hpPerVitality + (b != null ? b.maxHp : 0);
        double sp = intl * cfgRef.spPerIntelligence + (b != null ? b.maxSp : 0);
        // HP is floored at 1, so a player with zero vitality still has a maximum of 1.
        this.maxHp = Math.max(1, hp);
        this.maxSp = Math.max(0, sp);
        // A lower maximum clamps the current values down, but a higher one does not refill them.
        if (this.currentHp > maxHp) this.currentHp = maxHp;
        if (this.currentSp > maxSp) this.currentSp = maxSp;
        if (this.currentHp < 0) this.currentHp = 0;
        if (this.currentSp < 0) this.currentSp = 0;
    }

    // --- Pools ---
    public double getCurrentHp() { return currentHp; }
    /**
     * Clamps against the current maxHp, so recalcMax has to run before HP is restored.
     */
    public void setCurrentHp(double hp) { this.currentHp = Math.max(0, Math.min(hp, maxHp)); }
    public void healHp(double amt) { setCurrentHp(currentHp + amt); }

    /** Reduces HP without clamping to maxHp, floored at 0. */
    public void damageHp(double amt) {
        // Only floored at 0; a negative amount can raise HP above maxHp.
        this.currentHp -= amt;
        if (this.currentHp < 0) this.currentHp = 0;
    }
    public double getMaxHp() { return maxHp; }
    public double getCurrentSp() { return currentSp; }
    public void setCurrentSp(double sp) { this.currentSp = Math.max(0, Math.min(sp, maxSp)); }

    public boolean spendSp(double amt) {
        // The 1e-6 tolerance absorbs floating drift: 9.9999995 SP can pay a cost of 10, and the
        // tiny negative result is floored to 0.
        if (currentSp + 1e-6 < amt) return false;
        this.currentSp -= amt;
        if (this.currentSp < 0) this.currentSp = 0;
        return true;
    }

    /** Adds SP, clamped to the current max. */
    public void regenSp(double amount) { setCurrentSp(currentSp + amount); }
    public double getMaxSp() { return maxSp; }

    // --- Soul charge ---
    public int getSoulCharge() { return soulCharge; }
    /**
     * Capped at max but not floored here, whereas setSoulCharge floors at 0.
     */
    public void addSoulCharge(int amt, int max) { this.soulCharge = Math.min(max, this.soulCharge + amt); }
    public void setSoulCharge(int v) { this.soulCharge = Math.max(0, v); }

    // --- HUD / flags ---
    public boolean isHudEnabled() { return hudEnabled; }
    public void setHudEnabled(boolean h) { this.hudEnabled = h; }
    public boolean isDarkWizardUnlocked() { return darkWizardUnlocked; }
    public void setDarkWizardUnlocked(boolean b) { this.darkWizardUnlocked = b; }

    // --- Combat ---
    public void tagCombat() { this.lastCombat = System.currentTimeMillis(); }
    public boolean isInCombat(int seconds) {
        // Multiplying by 1000L keeps the product in long. Example: tagged 4000 ms ago,
        // isInCombat(5) gives 4000 < 5000, which is true.
        return System.currentTimeMillis() - lastCombat < seconds * 1000L;
    }

    // --- Cooldowns ---
    public long getCooldown(String key) { return cooldowns.getOrDefault(key, 0L); }
    public void setCooldown(String key, long expiry) { cooldowns.put(key, expiry); }

    // --- Dungeon / Catacombs ---
    public int getCatacombsLevel() { return catacombsLevel; }
    public void setCatacombsLevel(int v) { this.catacombsLevel = Math.max(0, v); }
    public int getCatacombsXp() { return catacombsXp; }
    public void setCatacombsXp(int v) { this.catacombsXp = Math.max(0, v); }

    public int getEssence(Essence e) { return essence.getOrDefault(e, 0); }
    public void addEssence(Essence e, int amt) {
        // Null or zero amounts are ignored, and the total is floored: holding 3 and adding -5
        // leaves 0.
        if (e == null || amt == 0) return;
        essence.put(e, Math.max(0, getEssence(e) + amt));
    }
    public void setEssence(Essence e, int amt) { essence.put(e, Math.max(0, amt)); }

    public int getRoleLevel(DungeonClass c) { return roleLevel.getOrDefault(c, 0); }
    public void setRoleLevel(DungeonClass c, int v) { roleLevel.put(c, Math.max(0, v)); }
    public int getRoleXp(DungeonClass c) { return roleXp.getOrDefault(c, 0); }
    public void setRoleXp(DungeonClass c, int v) { roleXp.put(c, Math.max(0, v)); }

    /** Maps the internal RPG HP pool proportionally onto the Bukkit health bar. */
    public void applyDisplayHealth(Player p) {
        double maxHealth = p.getMaxHealth();
        double display;
        if (currentHp <= 0) {
            display = 0.0;
        } else {
            display = maxHp <= 0 ? 0.0 : currentHp / maxHp;
            // Rounds up with a minimum of 1 so a living player never shows empty: 1 of 100 HP on a
            // 20-point bar gives 0.2, shown as 1; 55 of 100 gives 11.
            display = Math.max(1.0, Math.ceil(maxHealth * display));
            if (display > maxHealth) display = maxHealth;
        }
        // If setHealth rejects the value, the exception is ignored and the bar keeps its previous
        // health.
        try { p.setHealth(display); } catch (IllegalArgumentException ignored) { }
    }
}
