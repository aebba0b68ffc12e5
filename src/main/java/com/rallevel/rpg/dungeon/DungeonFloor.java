/*
 * Holds the setup of one dungeon floor and converts it to and from a configuration section. load
 * reads each key with a built-in default, and save writes the same keys back, so a saved floor
 * loads into the same values. Both use readLocation and writeLocation, which store a point as a
 * world name plus x, y and z. Editing code fills the region through setCorner and the points
 * through setters or the live spawn lists. contains, hasRegion, isPlayable and missingSetup then
 * answer questions from that state.
 */
package com.rallevel.rpg.dungeon;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One floor of the crypt: its id, region, spawn points, and level / loot config.
 */
public class DungeonFloor {

    /**
     * Fixed at construction and never written to the section, so the caller must keep track of
     * which section belongs to which id.
     */
    private final String id;
    private String displayName;
    private boolean masterMode;

    // region corners
    private String worldName;
    /**
     * The corners may be given in any order, because between takes the min and max of each pair.
     */
    private double x1, y1, z1, x2, y2, z2;

    /**
     * These stay null until they are configured or set; isPlayable needs entrance and exit, and
     * missingSetup also reports boss-spawn.
     */
    private Location entrance;
    private Location exit;
    private Location bossSpawn;
    /**
     * Built in configuration key order on load; save renumbers them p0, p1, and so on by list
     * position.
     */
    private final List<Location> mobSpawns = new ArrayList<>();
    private final List<Location> secrets = new ArrayList<>();

    // access + cadence
    private int requiredLevel = 1;
    private int requiredCatacombsLevel = 0;
    private int maxPartySize = 5;
    private int mobLevel = 10;
    private int waves = 5;
    private int mobsPerWave = 6;
    private final List<String> mobTypes = new ArrayList<>();
    private final List<String> customMobs = new ArrayList<>();
    private String bossType = "ZOMBIE";
    private String bossName = "Floor Warden";
    /**
     * Stays null unless boss.custom-mob is configured or set.
     */
    private String bossCustomMob = null;
    private int bossLevel = 20;
    /**
     * Read with a default of 1, so a floor with no boss section keeps the base boss health.
     */
    private double bossHpMultiplier = 1D;

    // rewards
    private int parTimeSeconds = 300;
    /**
     * Used by nothing in this class beyond load and save.
     */
    private int timeLimitSeconds = 1200;
    private String essenceType = "UNDEAD";
    private int essenceReward = 8;
    private int catacombsXp = 100;

    /**
     * Starts the display name as the id, so a floor loaded from a null section shows its id.
     */
    public DungeonFloor(String id) {
        this.id = id;
        this.displayName = id;
    }

    /** Builds a floor from a config section; missing values keep their built-in defaults. */
    public static DungeonFloor load(final String id, final ConfigurationSection cs) {
        DungeonFloor f = new DungeonFloor(id);
        // A null section gives a floor with every field default and no region, points or mob
        // types, so isPlayable is false.
        if (cs == null) return f;
        f.displayName = cs.getString("display-name", id);
        f.masterMode = cs.getBoolean("master-mode", false);

        f.worldName = cs.getString("region.world", null);
        f.x1 = cs.getDouble("region.x1", 0D);
        f.y1 = cs.getDouble("region.y1", 0D);
        f.z1 = cs.getDouble("region.z1", 0D);
        f.x2 = cs.getDouble("region.x2", 0D);
        f.y2 = cs.getDouble("region.y2", 0D);
        f.z2 = cs.getDouble("region.z2", 0D);

        // A point whose world is missing or not loaded reads as null, and the floor then treats it
        // as unset.
        f.entrance = readLocation(cs, "entrance");
        f.exit = readLocation(cs, "exit");
        f.bossSpawn = readLocation(cs, "boss-spawn");
        ConfigurationSection spawns = cs.getConfigurationSection("mob-spawns");
        if (spawns != null) {
            for (String k : spawns.getKeys(false)) {
                Location l = readLocation(spawns, k);
                // Spawn entries that resolve to null are skipped; save rewrites the section from
                // this list alone, so skipped entries do not come back.
                if (l != null) f.mobSpawns.add(l);
            }
        }
        ConfigurationSection secrets = cs.getConfigurationSection("secrets");
        if (secrets != null) {
            for (String k : secrets.getKeys(false)) {
                Location l = readLocation(secrets, k);
                if (l != null) f.secrets.add(l);
            }
        }

        f.requiredLevel = cs.getInt("required-level", 1);
        f.requiredCatacombsLevel = cs.getInt("required-catacombs-level", 0);
        f.maxPartySize = cs.getInt("max-party-size", 5);
        f.mobLevel = cs.getInt("mobs.level", 10);
        f.waves = cs.getInt("mobs.waves", 5);
        f.mobsPerWave = cs.getInt("mobs.per-wave", 6);
        List<String> types = cs.getStringList("mobs.types");
        // The lists start empty, so addAll on a new floor cannot duplicate entries.
        if (types != null && !types.isEmpty()) f.mobTypes.addAll(types);
        List<String> customs = cs.getStringList("mobs.custom");
        if (customs != null && !customs.isEmpty()) f.customMobs.addAll(customs);

        f.bossCustomMob = cs.getString("boss.custom-mob", null);
        f.bossType = cs.getString("boss.type", "ZOMBIE");
        f.bossName = cs.getString("boss.name", "Floor Warden");
        // The default is derived from the mob level read just above, so mobLevel must be loaded
        // first; with mobs.level 25 and no boss.level this gives 35, not the field default of 20.
        f.bossLevel = cs.getInt("boss.level", f.mobLevel + 10);
        f.bossHpMultiplier = cs.getDouble("boss.hp-multiplier", 1D);

        f.parTimeSeconds = cs.getInt("rewards.par-time-seconds", 300);
        f.timeLimitSeconds = cs.getInt("rewards.time-limit-seconds", 1200);
        f.essenceType = cs.getString("rewards.essence-type", "UNDEAD");
        f.essenceReward = cs.getInt("rewards.essence", 8);
        f.catacombsXp = cs.getInt("rewards.catacombs-xp", 100);
        return f;
    }

    /** Writes the floor back into its section. */
    public void save(final ConfigurationSection cs) {
        cs.set("display-name", displayName);
        cs.set("master-mode", masterMode);
        cs.set("region.world", worldName);
        cs.set("region.x1", x1);
        cs.set("region.y1", y1);
        cs.set("region.z1", z1);
        cs.set("region.x2", x2);
        cs.set("region.y2", y2);
        cs.set("region.z2", z2);

        writeLocation(cs, "entrance", entrance);
        writeLocation(cs, "exit", exit);
        writeLocation(cs, "boss-spawn", bossSpawn);
        // Clearing the whole section first drops stale keys; without it a floor that once had p0
        // to p4 and now has three spawns would still save p3 and p4, and the next load would read
        // them back.
        cs.set("mob-spawns", null);
        for (int i = 0; i < mobSpawns.size(); i++) writeLocation(cs, "mob-spawns.p" + i, mobSpawns.get(i));
        cs.set("secrets", null);
        for (int i = 0; i < secrets.size(); i++) writeLocation(cs, "secrets.s" + i, secrets.get(i));

        cs.set("required-level", requiredLevel);
        cs.set("required-catacombs-level", requiredCatacombsLevel);
        cs.set("max-party-size", maxPartySize);
        cs.set("mobs.level", mobLevel);
        cs.set("mobs.waves", waves);
        cs.set("mobs.per-wave", mobsPerWave);
        cs.set("mobs.types", mobTypes);
        cs.set("mobs.custom", customMobs);

        cs.set("boss.type", bossType);
        cs.set("boss.name", bossName);
        cs.set("boss.level", bossLevel);
        cs.set("boss.hp-multiplier", bossHpMultiplier);
        cs.set("boss.custom-mob", bossCustomMob);

        cs.set("rewards.par-time-seconds", parTimeSeconds);
        cs.set("rewards.time-limit-seconds", timeLimitSeconds);
        cs.set("rewards.essence-type", essenceType);
        cs.set("rewards.essence", essenceReward);
        cs.set("rewards.catacombs-xp", catacombsXp);
    }

    /**
     * Returns null if the world key is absent or Bukkit has no loaded world of that name; a
     * missing y defaults to 64 and a missing x or z to 0.
     */
    private static Location readLocation(final ConfigurationSection cs, final String path) {
        String world = cs.getString(path + ".world", null);
        if (world == null) return null;
        World w = Bukkit.getWorld(world);
        if (w == null) return null;
        return new Location(w, cs.getDouble(path + ".x", 0D), cs.getDouble(path + ".y", 64D), cs.getDouble(path + ".z", 0D));
    }

    private static void writeLocation(final ConfigurationSection cs, final String path, final Location l) {
        // A null point removes the key instead of leaving the old coordinates behind.
        if (l == null) {
            cs.set(path, null);
            return;
        }
        // A location with no world is saved without a world name, so readLocation returns null for
        // it on the next load.
        cs.set(path + ".world", l.getWorld() != null ? l.getWorld().getName() : null);
        cs.set(path + ".x", l.getX());
        cs.set(path + ".y", l.getY());
        cs.set(path + ".z", l.getZ());
    }

    /**
     * Corner 1 sets the first corner and any other value sets the second; the region world is
     * taken from the latest corner placed, even if the other corner was placed in a different
     * world.
     */
    public void setCorner(final int corner, final Location l) {
        if (l == null || l.getWorld() == null) return;
        worldName = l.getWorld().getName();
        if (corner == 1) {
            x1 = l.getX();
            y1 = l.getY();
            z1 = l.getZ();
        } else {
            x2 = l.getX();
            y2 = l.getY();
            z2 = l.getZ();
        }
    }

    /** True if a region world is set and the corners differ in x or z. */
    public boolean hasRegion() {
        // The y values are not compared, so a region whose corners differ only in height counts as
        // unset.
        return worldName != null && !(x1 == x2 && z1 == z2);
    }

    public boolean contains(final Location l) {
        if (l == null || !hasRegion()) return false;
        // The world is compared by name, matching how worldName is stored.
        if (l.getWorld() == null || !worldName.equals(l.getWorld().getName())) return false;
        return between(l.getX(), x1, x2) && between(l.getY(), y1, y2) && between(l.getZ(), z1, z2);
    }

    private boolean between(final double v, final double a, final double b) {
        // The bounds are inclusive and widened by half a block on each side; for a = 10 and b = 4
        // a value passes from 3.5 to 10.5.
        return v >= Math.min(a, b) - 0.5 && v <= Math.max(a, b) + 0.5;
    }

    /** True once the minimum required pieces are placed for a run to begin. */
    public boolean isPlayable() {
        // Mob spawn points and the boss spawn are not required here, though missingSetup lists
        // them.
        return entrance != null && exit != null && (!mobTypes.isEmpty() || !customMobs.isEmpty());
    }

    /** Human list of what is still missing. */
    public String missingSetup() {
        StringBuilder sb = new StringBuilder();
        if (entrance == null) sb.append("entrance ");
        if (exit == null) sb.append("exit ");
        if (bossSpawn == null) sb.append("boss-spawn ");
        if (mobTypes.isEmpty() && customMobs.isEmpty()) sb.append("mob-types ");
        if (mobSpawns.isEmpty()) sb.append("mob-spawns ");
        // The entries are separated by spaces, and trim removes the trailing one; a fully set-up
        // floor returns an empty string.
        return sb.toString().trim();
    }

    // --- getters -----------------------------------------------------------------------------------------------

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public void setDisplayName(final String v) {
        displayName = v;
    }

    public boolean masterMode() {
        return masterMode;
    }

    public void setMasterMode(final boolean v) {
        masterMode = v;
    }

    public Location entrance() {
        return entrance;
    }

    public void setEntrance(final Location l) {
        entrance = l;
    }

    public Location exit() {
        return exit;
    }

    public void setExit(final Location l) {
        exit = l;
    }

    public Location bossSpawn() {
        return bossSpawn;
    }

    public void setBossSpawn(final Location l) {
        bossSpawn = l;
    }

    /**
     * Returns the live list, so callers that add or remove points change what save writes.
     */
    public List<Location> mobSpawns() {
        return mobSpawns;
    }

    public List<Location> secrets() {
        return secrets;
    }

    public int requiredLevel() {
        return requiredLevel;
    }

    public int requiredCatacombsLevel() {
        return requiredCatacombsLevel;
    }

    public int maxPartySize() {
        return maxPartySize;
    }

    public int mobLevel() {
        return mobLevel;
    }

    public void setMobLevel(final int v) {
        mobLevel = v;
    }

    public int waves() {
        return waves;
    }

    public int mobsPerWave() {
        return mobsPerWave;
    }

    /**
     * Returns the live list, the same as the custom mob list below.
     */
    public List<String> mobTypes() {
        return mobTypes;
    }

    public List<String> customMobs() {
        return customMobs;
    }

    public String bossCustomMob() {
        return bossCustomMob;
    }

    public void setBossCustomMob(final String v) {
        bossCustomMob = v;
    }

    public String bossType() {
        return bossType;
    }

    public String bossName() {
        return bossName;
    }

    public void setBossName(final String v) {
        bossName = v;
    }

    public int bossLevel() {
        return bossLevel;
    }

    public double bossHpMultiplier() {
        return bossHpMultiplier;
    }

    public int parTimeSeconds() {
        return parTimeSeconds;
    }

    public int timeLimitSeconds() {
        return timeLimitSeconds;
    }

    public String essenceType() {
        return essenceType;
    }

    public int essenceReward() {
        return essenceReward;
    }

    public int catacombsXp() {
        return catacombsXp;
    }

    /** 2 when Master Mode is on, otherwise 1. */
    public double masterMultiplier() {
        return masterMode ? 2D : 1D;
    }
}
