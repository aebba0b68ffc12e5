/*
 * Keeps one RpgPlayer per UUID in memory and mirrors it to one YAML file per player under a
 * playerdata folder. get loads an entry on first access through load, which rebuilds class
 * progression with assignClassRaw so that choosing the class does not overwrite the saved stats.
 * save always writes dungeon progress and the two flags, but writes class, level, stats and pools
 * only when a class is set. saveAll writes every cached entry and keeps it cached, while unload
 * removes the entry and then writes it.
 */
package com.rallevel.rpg.player;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.dungeon.DungeonClass;
import com.rallevel.rpg.dungeon.Essence;
import com.rallevel.rpg.model.RpgClass;
import com.rallevel.rpg.model.StatType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Owns the per-player {@link RpgPlayer} cache and file persistence.
 * Each player's data lives in the plugin data folder under playerdata/&lt;uuid&gt;.yml.
 */
public class PlayerManager {

    private final RalleVelRPG plugin;
    /**
     * Entries are added only through get; load on its own builds a player without caching it.
     */
    private final Map<UUID, RpgPlayer> cache = new HashMap<>();
    private final File dataDir;

    public PlayerManager(RalleVelRPG plugin) {
        this.plugin = plugin;
        this.dataDir = new File(plugin.getDataFolder(), "playerdata");
        // A failed mkdirs is only logged, and later writes into the folder then fail inside save,
        // which logs them as well.
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            plugin.getLogger().warning("Could not create playerdata directory.");
        }
    }

    public RpgPlayer get(Player player) {
        // load runs once per UUID, and later calls return the same object until unload removes it.
        return cache.computeIfAbsent(player.getUniqueId(), this::load);
    }

    /**
     * Never loads, so it returns null for players not fetched through get or already unloaded.
     */
    public RpgPlayer getCached(UUID uuid) {
        return cache.get(uuid);
    }

    private File fileFor(UUID uuid) {
        return new File(dataDir, uuid.toString() + ".yml");
    }

    /**
     * Builds a fresh RpgPlayer from the player's YAML file; a missing file or missing "class" key
     * gives a classless player with only HUD, unlock and dungeon data restored.
     */
    public RpgPlayer load(UUID uuid) {
        RpgPlayer rp = new RpgPlayer(uuid);
        // Must come before any recalcMax call, since recalcMax returns early without a bound
        // config and maxHp would stay at its 20.0 default.
        rp.bindConfig(plugin.config());
        File file = fileFor(uuid);
        if (file.exists()) {
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
            String cls = cfg.getString("class", null);
            if (cls != null) {
                try {
                    rp.setLevel(cfg.getInt("level", 1));
                    rp.setXp(cfg.getInt("xp", 0));
                    rp.setStatPoints(cfg.getInt("points", 0));
                    for (StatType st : StatType.values()) {
                        rp.setBase(st, cfg.getInt("stats." + st.name(), 0));
                    }
                    // Restore the class without re-seeding base stats from class defaults.
                    assignClassRaw(rp, RpgClass.fromInput(cls));
                    rp.setDarkWizardUnlocked(cfg.getBoolean("darkWizardUnlocked", false));
                    rp.setHudEnabled(cfg.getBoolean("hudEnabled", plugin.config().hudDefault));
                    // Runs after the class is restored, with no equipment, so the saved pools are
                    // clamped to the bare maximum: a saved 150 HP against a bare max of 100
                    // becomes 100.
                    rp.recalcMax(null);
                    rp.setCurrentHp(cfg.getDouble("currentHp", rp.getMaxHp()));
                    rp.setCurrentSp(cfg.getDouble("currentSp", rp.getMaxSp()));
                    rp.setSoulCharge(cfg.getInt("soul", 0));

                    loadDungeonData(rp, cfg);
                } catch (Exception e) {
                    // Fields set before the exception keep their values, and the partly filled
                    // player is still returned.
                    plugin.getLogger().log(Level.WARNING, "Failed to read data for " + uuid + ", starting fresh.", e);
                }
            } else {
                // Without a class key, any level or stat keys in the file are ignored.
                rp.setDarkWizardUnlocked(cfg.getBoolean("darkWizardUnlocked", false));
                rp.setHudEnabled(cfg.getBoolean("hudEnabled", plugin.config().hudDefault));
                loadDungeonData(rp, cfg);
            }
        } else {
            // With no file, every other field keeps its constructor default.
            rp.setHudEnabled(plugin.config().hudDefault);
        }
        return rp;
    }

    // Dungeon / Catacombs data
    private void loadDungeonData(RpgPlayer rp, FileConfiguration cfg) {
        // Missing keys read as 0, and the setters floor negative stored values at 0.
        rp.setCatacombsLevel(cfg.getInt("catacombs.level", 0));
        rp.setCatacombsXp(cfg.getInt("catacombs.xp", 0));
        for (Essence e : Essence.values()) {
            rp.setEssence(e, cfg.getInt("essence." + e.name(), 0));
        }
        for (DungeonClass dc : DungeonClass.values()) {
            rp.setRoleLevel(dc, cfg.getInt("roles." + dc.name() + ".level", 0));
            rp.setRoleXp(dc, cfg.getInt("roles." + dc.name() + ".xp", 0));
        }
    }

    /** Restores a class WITHOUT resetting points/level (used on load). */
    private void assignClassRaw(RpgPlayer rp, RpgClass cls) {
        if (cls == null) return;
        // chooseClass overwrites base stats and stat points, refills the pools and zeroes the soul
        // charge, so progression is captured first and written back afterwards.
        Map<StatType, Integer> saved = new HashMap<>();
        for (StatType st : StatType.values()) saved.put(st, rp.getBase(st));
        int points = rp.getStatPoints(), level = rp.getLevel(), xp = rp.getXp();
        rp.chooseClass(cls, plugin.config());
        // Restore saved progression + allocated stats (overriding class seeding to reflect actual investment)
        rp.setLevel(level);
        rp.setXp(xp);
        rp.setStatPoints(points);
        for (StatType st : StatType.values()) rp.setBase(st, saved.get(st));
    }

    public void save(RpgPlayer rp) {
        File file = fileFor(rp.getUuid());
        YamlConfiguration cfg = new YamlConfiguration();
        if (rp.hasClass()) {
            cfg.set("class", rp.getRpgClass().name());
            cfg.set("level", rp.getLevel());
            cfg.set("xp", rp.getXp());
            cfg.set("points", rp.getStatPoints());
            for (StatType st : StatType.values()) cfg.set("stats." + st.name(), rp.getBase(st));
            cfg.set("currentHp", rp.getCurrentHp());
            cfg.set("currentSp", rp.getCurrentSp());
            cfg.set("soul", rp.getSoulCharge());
        }
        // Dungeon progress is written even when no class is chosen.
        cfg.set("catacombs.level", rp.getCatacombsLevel());
        cfg.set("catacombs.xp", rp.getCatacombsXp());
        for (Essence e : Essence.values()) {
            int amt = rp.getEssence(e);
            // Zero amounts are left out; loading reads a missing key as 0, so the value survives
            // the round trip.
            if (amt > 0) cfg.set("essence." + e.name(), amt);
        }
        for (DungeonClass dc : DungeonClass.values()) {
            // A role is written only when its level or xp is nonzero, and a missing key also loads
            // as 0.
            if (rp.getRoleLevel(dc) > 0 || rp.getRoleXp(dc) > 0) {
                cfg.set("roles." + dc.name() + ".level", rp.getRoleLevel(dc));
                cfg.set("roles." + dc.name() + ".xp", rp.getRoleXp(dc));
            }
        }
        cfg.set("darkWizardUnlocked", rp.isDarkWizardUnlocked());
        cfg.set("hudEnabled", rp.isHudEnabled());
        try {
            // The file is replaced as a whole, so any key not set above disappears from it.
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save data for " + rp.getUuid(), e);
        }
    }

    public void saveAll() {
        for (RpgPlayer rp : cache.values()) save(rp);
    }

    public void unload(UUID uuid) {
        // Removing before saving means a later get reloads from the file just written.
        RpgPlayer rp = cache.remove(uuid);
        if (rp != null) save(rp);
    }
}
