package com.rallevel.rpg.dungeon;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.item.ItemFactory;
import com.rallevel.rpg.mob.MobTier;
import com.rallevel.rpg.mob.custom.CustomMob;
import com.rallevel.rpg.model.Element;
import com.rallevel.rpg.model.Rarity;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.util.Compat;
import com.rallevel.rpg.util.Msg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;

/**
 * Runs dungeons: sends a party into a floor, spawns scaled waves of custom and
 * vanilla mobs, then the watcher at the Blood Door and the floor boss, and pays
 * out rewards with a score screen at the end.
 *
 * Floors are data-driven from {@code dungeons.yml}.
 */
public class DungeonManager {

    private final RalleVelRPG plugin;
    private final Random rng = new Random();

    private final Map<String, DungeonFloor> floors = new LinkedHashMap<String, DungeonFloor>();
    private final Map<UUID, DungeonRun> runsByPlayer = new HashMap<UUID, DungeonRun>();
    private final List<DungeonRun> activeRuns = new ArrayList<DungeonRun>();

    private File file;
    private FileConfiguration config;

    /** Metadata key stamped on dungeon mobs so the run they belong to can be found. */
    public static final String META_RUN = "ss2_run";

    public DungeonManager(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    // -------------------------------------------------------- load / save

    public void load() {
        floors.clear();
        file = new File(plugin.getDataFolder(), "dungeons.yml");
        if (!file.exists()) plugin.saveResource("dungeons.yml", false);
        config = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection root = config.getConfigurationSection("floors");
        if (root == null) {
            plugin.getLogger().info("No dungeon floors defined yet. Use /dungeon set to build one.");
            return;
        }
        for (String id : root.getKeys(false)) {
            // Floor ids are upper-cased on load so lookups in floor() and getOrCreateFloor()
            // ignore case.
            floors.put(id.toUpperCase(), DungeonFloor.load(id.toUpperCase(), root.getConfigurationSection(id)));
        }
        plugin.getLogger().info("Loaded " + floors.size() + " dungeon floor(s).");
    }

    public void save() {
        if (config == null || file == null) return;
        // The whole section is cleared first so floors removed from the map are also removed from
        // the file.
        config.set("floors", null);
        for (Map.Entry<String, DungeonFloor> e : floors.entrySet()) {
            ConfigurationSection sec = config.createSection("floors." + e.getKey());
            e.getValue().save(sec);
        }
        try {
            config.save(file);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not save dungeons.yml", ex);
        }
    }

    public DungeonFloor floor(String id) {
        return id == null ? null : floors.get(id.toUpperCase());
    }

    /** Fetch an existing floor, or create one on the fly, for the {@code /dungeon set} tool. */
    public DungeonFloor getOrCreateFloor(String id) {
        String key = id.toUpperCase();
        DungeonFloor f = floors.get(key);
        if (f == null) { f = new DungeonFloor(key); floors.put(key, f); }
        return f;
    }

    public Map<String, DungeonFloor> floors() { return floors; }

    // ------------------------------------------------------------ run state

    /** True if the location falls inside any floor. */
    public boolean isInsideAnyFloor(Location loc) {
        if (loc == null) return false;
        for (DungeonFloor f : floors.values()) if (f.contains(loc)) return true;
        return false;
    }

    public DungeonRun runOf(UUID player) { return runsByPlayer.get(player); }

    public boolean isInRun(UUID player) { return runsByPlayer.containsKey(player); }

    /**
     * Begin a run. Returns a reason string on failure, {@code null} on success.
     * Teleports the party to the floor entrance and spawns wave 1.
     */
    public String start(DungeonFloor floor, List<Player> party, Map<UUID, DungeonClass> roles) {
        if (floor == null) return "That floor doesn't exist.";
        if (!floor.isPlayable()) return "That floor isn't finished being set up (missing: " + floor.missingSetup() + ").";
        if (party.isEmpty()) return "You need at least one player.";
        if (party.size() > floor.maxPartySize()) return "That floor allows at most " + floor.maxPartySize() + " players.";

        for (Player p : party) {
            if (isInRun(p.getUniqueId())) return p.getName() + " is already in a dungeon.";
            RpgPlayer rp = plugin.players().get(p);
            if (!rp.hasClass()) return p.getName() + " hasn't chosen a class yet.";
            if (rp.getLevel() < floor.requiredLevel()) return p.getName() + " needs level " + floor.requiredLevel() + ".";
            if (rp.getCatacombsLevel() < floor.requiredCatacombsLevel())
                return p.getName() + " needs Catacombs level " + floor.requiredCatacombsLevel() + ".";
        }

        List<UUID> ids = new ArrayList<UUID>();
        for (Player p : party) ids.add(p.getUniqueId());
        DungeonRun run = new DungeonRun(floor, ids);
        // Roles are taken as given; entries for players outside the party are still passed to the
        // run.
        for (Map.Entry<UUID, DungeonClass> e : roles.entrySet()) run.setRole(e.getKey(), e.getValue());

        activeRuns.add(run);
        // Members are registered before wave 1 spawns so kills in that wave can already be tied to
        // the run.
        for (UUID id : ids) runsByPlayer.put(id, run);

        for (Player p : party) {
            RpgPlayer rp = plugin.players().get(p);
            rp.setCurrentHp(rp.getMaxHp());
            rp.setCurrentSp(rp.getMaxSp());
            rp.applyDisplayHealth(p);
            p.teleport(floor.entrance());
            Msg.raw(p, "");
            Msg.raw(p, plugin.messages().get("dungeon_mgr.start.1", "&5&l  {display_name}{value}", "{display_name}", floor.displayName(), "{value}", floor.masterMode() ? ChatColor.RED + " (Master)" : ""));
            Msg.raw(p, plugin.messages().get("dungeon_mgr.start.2", "&7  Clear {waves} waves, then face &c{boss_name}&7.", "{waves}", floor.waves(), "{boss_name}", floor.bossName()));
            if (floor.secrets().size() > 0)
                Msg.raw(p, plugin.messages().get("dungeon_mgr.start.3", "&7  Secrets hidden here: &b{size}", "{size}", floor.secrets().size()));
            DungeonClass dc = run.roleOf(p.getUniqueId());
            if (dc != null) Msg.raw(p, plugin.messages().get("dungeon_mgr.start.4", "&7  Role: {colored}", "{colored}", dc.colored()));
            Msg.raw(p, "");
            Compat.levelUp(p);
        }

        spawnWave(run);
        return null;
    }

    /** Leave a run. Pass {@code true} to suppress the leave message. */
    public void leave(Player player, boolean silent) {
        // Removing the player first makes a repeated leave a no-op.
        DungeonRun run = runsByPlayer.remove(player.getUniqueId());
        if (run == null) return;
        run.revive(player.getUniqueId());
        restore(player);
        if (run.floor().exit() != null) player.teleport(run.floor().exit());
        if (!silent) Msg.send(player, plugin.messages().get("dungeon_mgr.leave.1", "&7You left the dungeon."));
        boolean empty = true;
        // The run is torn down only when no member is still mapped to it.
        for (UUID id : run.members()) if (runsByPlayer.get(id) == run) { empty = false; break; }
        if (empty) cleanup(run);
    }

    private void cleanup(DungeonRun run) {
        removeRunMobs(run);
        run.liveMobs().clear();
        activeRuns.remove(run);
    }

    /**
     * Despawn every dungeon entity of this run still loaded in the entrance world, so
     * an abandoned or finished run leaves no mobs behind. Matches anything still tracked
     * for the run, or stamped with the run's id at spawn.
     */
    private void removeRunMobs(DungeonRun run) {
        Location entrance = run.floor().entrance();
        if (entrance == null || entrance.getWorld() == null) return;
        String runId = run.runId().toString();
        try {
            for (org.bukkit.entity.Entity e : entrance.getWorld().getEntities()) {
                // Only entities carrying the run tag are considered; tracked ids are checked first
                // and the stamped run id catches mobs no longer in the live set.
                if (!e.hasMetadata(META_RUN)) continue;
                boolean ours = run.liveMobs().contains(e.getUniqueId());
                if (!ours) {
                    for (MetadataValue v : e.getMetadata(META_RUN)) {
                        if (runId.equals(v.asString())) { ours = true; break; }
                    }
                }
                // Each removal is isolated so one failing entity does not stop the rest from being
                // despawned.
                if (ours) { try { e.remove(); } catch (Throwable ignore) {} }
            }
        } catch (Throwable ignore) {
        }
    }

    public List<Player> onlineMembers(DungeonRun run) {
        List<Player> out = new ArrayList<Player>();
        for (UUID id : run.members()) {
            Player p = Bukkit.getPlayer(id);
            // A member who left, or has since started another run, is no longer part of this one.
            if (p != null && runsByPlayer.get(id) == run) out.add(p);
        }
        return out;
    }

    // ---------------------------------------------------------------- waves

    private Location pickSpawn(DungeonFloor floor) {
        List<Location> pts = floor.mobSpawns();
        if (pts.isEmpty()) return floor.entrance();
        return pts.get(rng.nextInt(pts.size()));
    }

    /** Spawn the next wave's trash. Advances the wave counter. */
    public void spawnWave(DungeonRun run) {
        DungeonFloor floor = run.floor();
        run.nextWave();
        // At least one mob always spawns, even if the floor's count is zero or negative, so every
        // wave has something to kill.
        int count = Math.max(1, floor.mobsPerWave());
        for (int i = 0; i < count; i++) {
            Location at = pickSpawn(floor);
            // If the floor has no spawn points and no entrance, that mob is skipped; the wave can
            // then end up empty and never clear.
            if (at == null) continue;
            // Level example: mob level 20 with a master multiplier of 1.5 gives round(30.0) = 30.
            int lvl = (int) Math.round(floor.mobLevel() * floor.masterMultiplier());
            spawnDungeonMob(run, at, lvl, rollDungeonTier(), DungeonMobs.randomName(floor.id()), null);
        }
        broadcast(run, "&8Wave &f" + run.wave() + "&8/&f" + floor.waves() + " &8-- " + count + " enemies stir.");
    }

    /**
     * Dungeon trash tier: roughly 6% champion, 22% elite, and the rest normal.
     * Bosses are spawned separately.
     */
    private MobTier rollDungeonTier() {
        double r = rng.nextDouble();
        // One uniform roll: below 0.06 is champion, 0.06 up to 0.28 is elite (a 22% band), the
        // remaining 72% normal.
        if (r < 0.06) return MobTier.CHAMPION;
        if (r < 0.28) return MobTier.ELITE;
        return MobTier.NORMAL;
    }

    /**
     * Spawn the watcher that bars the Blood Door as a dark boss-tier mob.
     * Sets the run phase to {@link DungeonRun.Phase#WATCHER}.
     */
    public void spawnWatcher(DungeonRun run) {
        DungeonFloor floor = run.floor();
        // Spawns at the floor's boss spawn, falling back to the wave spawn points if it isn't set.
        Location at = floor.bossSpawn() != null ? floor.bossSpawn() : pickSpawn(floor);
        // The watcher sits five levels above the floor's trash before the master multiplier, e.g.
        // (20 + 5) * 1.5 = 37.5, rounded to 38.
        int lvl = (int) Math.round((floor.mobLevel() + 5) * floor.masterMultiplier());
        LivingEntity w = spawnDungeonMob(run, at, lvl, MobTier.BOSS,
                DungeonMobs.watcherName(), Element.DARK);
        if (w != null) run.setWatcherId(w.getUniqueId());
        run.setPhase(DungeonRun.Phase.WATCHER);
        broadcast(run, "&8&l" + DungeonMobs.watcherName() + " &7bars the Blood Door!");
        for (Player p : onlineMembers(run)) Compat.explode(p);
    }

    /**
     * Spawn the dungeon's final boss at the floor's boss spawn, give it boss-scale
     * health, and start the boss-fight phase. Uses the floor's boss custom mob
     * ({@code DungeonFloor.bossCustomMob}) when one is assigned, scaled to boss tier;
     * otherwise falls back to a regular dungeon mob at boss tier.
     */
    public void spawnBoss(DungeonRun run) {
        DungeonFloor floor = run.floor();
        Location at = floor.bossSpawn() != null ? floor.bossSpawn() : pickSpawn(floor);
        int lvl = (int) Math.round(floor.bossLevel() * floor.masterMultiplier());

        LivingEntity boss = null;
        // Prefer the floor's boss custom mob, rendered as a boss.
        if (floor.bossCustomMob() != null) {
            CustomMob cm = plugin.customMobs().get(floor.bossCustomMob());
            if (cm != null) {
                LivingEntity spawned = plugin.customMobs().spawn(cm, at);
                if (spawned != null) {
                    plugin.mobs().applyExplicit(spawned, lvl, cm.element(), MobTier.BOSS,
                            DungeonMobs.displayName(stripColors(cm.displayName()), lvl, MobTier.BOSS, cm.element().color()));
                    spawned.setMetadata(META_RUN, new org.bukkit.metadata.FixedMetadataValue(plugin, run.runId().toString()));
                    run.liveMobs().add(spawned.getUniqueId());
                    boss = spawned;
                }
            }
        }
        // Fallback: a regular dungeon mob, rendered as a boss.
        if (boss == null) {
            boss = spawnDungeonMob(run, at, lvl, MobTier.BOSS, floor.bossName(), null);
        }
        if (boss != null) {
            run.setBossId(boss.getUniqueId());
            // Floor-tunable bulk on top of the tier multiplier, capped, and made
            // current so the boss starts at full health.
            try {
                // Health example: 200 base with a 3.0 floor multiplier gives 600, unless four
                // times the configured mob max HP is lower; multipliers below 1.0 are raised to
                // 1.0 so the boss never shrinks.
                double nh = Math.min(boss.getMaxHealth() * Math.max(1.0, floor.bossHpMultiplier()), plugin.config().mobMaxHp * 4.0);
                boss.setMaxHealth(nh);
                // Current health is set to the new maximum so the boss does not start partly
                // wounded.
                boss.setHealth(nh);
            } catch (Throwable ignored) {}
        }
        // The phase moves to BOSS even if no boss entity could spawn, in which case the run can
        // only end by the time limit.
        run.setBossSpawned(true);
        run.setPhase(DungeonRun.Phase.BOSS);
        broadcast(run, "&4&l" + floor.bossName() + " &7awakens!");
        for (Player p : onlineMembers(run)) { Compat.explode(p); Compat.magic(p); }
    }

    /**
     * Spawn one dungeon mob, preferring one of the floor's custom mobs and falling back
     * to a vanilla type, apply level/tier/element, and tag it with metadata so the run
     * can track it.
     */
    public LivingEntity spawnDungeonMob(DungeonRun run, Location at, int level,
                                        MobTier tier, String name,
                                        Element element) {
        World world = at.getWorld();
        if (world == null) return null;

        // Prefer a custom mob assigned to the floor.
        LivingEntity entity = null;
        String customId = pickCustomMob(run.floor());
        if (customId != null) {
            CustomMob cm = plugin.customMobs().get(customId);
            if (cm != null) {
                entity = plugin.customMobs().spawn(cm, at);
                if (entity != null) {
                    Element el = element != null ? element : cm.element();
                    plugin.mobs().applyExplicit(entity, level, el, tier,
                            DungeonMobs.displayName(stripColors(cm.displayName()), level, tier, el.color()));
                }
            }
        }
        // Fallback: a bare vanilla mob through the regular spawn reservation.
        if (entity == null) {
            EntityType type = pickType(run.floor());
            if (type == null) return null;
            // The internal-spawn reservation is always released in finally, including when
            // spawnEntity throws, so later spawns are not treated as internal.
            plugin.mobs().beginInternalSpawn();
            org.bukkit.entity.Entity spawned;
            try { spawned = world.spawnEntity(at, type); }
            catch (Throwable t) { return null; }
            finally { plugin.mobs().endInternalSpawn(); }
            if (!(spawned instanceof LivingEntity)) return null;
            entity = (LivingEntity) spawned;
            Element el = element != null ? element : randomElement();
            plugin.mobs().applyExplicit(entity, level, el, tier,
                    DungeonMobs.displayName(name, level, tier, el.color()));
        }

        // The run tag and the live-mob entry are what removeRunMobs and onMobKilled rely on; a mob
        // spawned without them would never count toward clearing its wave.
        entity.setMetadata(META_RUN, new org.bukkit.metadata.FixedMetadataValue(plugin, run.runId().toString()));
        // Keeps dungeon mobs from despawning at a distance, which would otherwise leave the wave
        // impossible to clear.
        try { entity.setRemoveWhenFarAway(false); } catch (Throwable ignored) {}
        run.liveMobs().add(entity.getUniqueId());
        return entity;
    }

    /** A custom mob assigned to the floor, chosen for a wave, or null to fall back to vanilla. */
    private String pickCustomMob(DungeonFloor floor) {
        List<String> ids = floor.customMobs();
        if (ids.isEmpty()) return null;
        return ids.get(rng.nextInt(ids.size()));
    }

    /** Strips legacy '&' / '§' color and format codes from a registered name for display. */
    private String stripColors(String s) {
        if (s == null) return "";
        // Only a color or format marker followed by one valid code character is removed; a lone
        // '&' or '§' is left as is.
        return s.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "");
    }

    private EntityType pickType(DungeonFloor floor) {
        List<String> types = floor.mobTypes();
        if (types.isEmpty()) return null;
        for (int i = 0; i < 4; i++) {
            String t = types.get(rng.nextInt(types.size()));
            // Up to four random picks are tried so a few bad type names in the config do not block
            // spawning; if all four miss, the mob is skipped.
            try { return EntityType.valueOf(t.toUpperCase()); }
            catch (IllegalArgumentException ignored) { /* try another */ }
        }
        return null;
    }

    private Element randomElement() {
        Element[] all = Element.values();
        // Index 1 upward, so the first declared element is never rolled; Element needs at least
        // two values or nextInt throws.
        return all[1 + rng.nextInt(all.length - 1)]; // skip the first element
    }

    // --------------------------------------------------------------- events

    /** Drives the wave / watcher / boss flow as mobs die. */
    public void onMobKilled(DungeonRun run, UUID mobId) {
        run.liveMobs().remove(mobId);
        run.addKill();

        // Watcher and boss ids are cleared before moving on so a duplicate death event for the
        // same entity cannot spawn a second boss or finish twice.
        if (mobId.equals(run.watcherId())) {
            run.setWatcherId(null);
            broadcast(run, "&5The Blood Door grinds open...");
            spawnBoss(run);
            return;
        }
        if (mobId.equals(run.bossId())) {
            run.setBossId(null);
            finish(run, true);
            return;
        }
        // A trash kill — start the next wave when the current one is clear.
        if (run.liveMobs().isEmpty() && run.phase() == DungeonRun.Phase.CLEARING) {
            run.markWaveCleared();
            // Once the wave counter reaches the floor's wave count the watcher spawns instead of
            // another wave, so a floor with 3 waves spawns the watcher after wave 3 is cleared.
            if (run.wave() >= run.floor().waves()) spawnWatcher(run);
            else spawnWave(run);
        }
    }

    /** End the run, show the score, and pay out the reward. */
    public void finish(final DungeonRun run, boolean cleared) {
        // Guards against paying twice: finish can be reached both from the boss kill and from the
        // time-limit check in tick, and the rewarded flag is set before any payout so a second
        // call returns at once.
        if (run.isRewarded()) return;
        run.markFinished();
        run.setRewarded(true);

        DungeonFloor floor = run.floor();
        // A cleared run scales by the run's own reward multiplier; a wipe or timeout always gets a
        // flat quarter, and both are then scaled again by the master multiplier.
        double mult = cleared ? run.rewardMultiplier() : 0.25;   // partial credit when you wipe
        mult *= floor.masterMultiplier();
        Essence reward = Essence.fromInput(floor.essenceType());
        if (reward == null) reward = Essence.UNDEAD;
        int essenceGain = (int) Math.max(0L, Math.round(floor.essenceReward() * mult));
        int xpGain = (int) Math.max(0L, Math.round(floor.catacombsXp() * mult));

        for (Player p : onlineMembers(run)) {
            RpgPlayer rp = plugin.players().get(p);
            rp.addEssence(reward, essenceGain);
            int levelsGained = plugin.dungeonLevels().addCatacombsXp(p, rp, xpGain);
            DungeonClass role = run.roleOf(p.getUniqueId());
            if (role != null) plugin.dungeonLevels().addRoleXp(p, rp, role, xpGain);

            Msg.raw(p, "");
            Msg.raw(p, plugin.messages().get("dungeon_mgr.finish.1", "&5&l  {value}", "{value}", cleared ? floor.displayName() + " cleared!" : "Dungeon failed"));
            Msg.raw(p, plugin.messages().get("dungeon_mgr.finish.2", "&7  Time: &f{formatted_time}&7   Deaths: &f{deaths}", "{formatted_time}", run.formattedTime(), "{deaths}", run.deaths()));
            Msg.raw(p, plugin.messages().get("dungeon_mgr.finish.3", "&7  Skill &f{skill_score}&7  Explore &f{explore_score}&7  Speed &f{speed_score}&7  Bonus &f{bonus_score}", "{skill_score}", run.skillScore(), "{explore_score}", run.exploreScore(), "{speed_score}", run.speedScore(), "{bonus_score}", run.bonusScore()));
            Msg.raw(p, plugin.messages().get("dungeon_mgr.finish.4", "&7  Score: &f{total_score}&7  Grade: {grade_color}&l{grade}", "{total_score}", run.totalScore(), "{grade_color}", run.gradeColor(), "{grade}", run.grade()));
            Msg.raw(p, plugin.messages().get("dungeon_mgr.finish.5", "&7  Reward: {color}{essence_amount} {display} Essence&7, &b{cata_xp} Catacombs XP", "{color}", reward.color(), "{essence_amount}", essenceGain, "{display}", reward.display(), "{cata_xp}", xpGain));
            if (levelsGained > 0)
                Msg.raw(p, plugin.messages().get("dungeon_mgr.finish.6", "&b  Catacombs level up! Now {catacombs_level}", "{catacombs_level}", rp.getCatacombsLevel()));

            // A relic on a clean clear, built through the core ItemFactory.
            if (cleared) {
                ItemStack relic = rollLoot(run);
                if (relic != null) {
                    // Anything that does not fit in the inventory is dropped at the player's feet
                    // rather than lost.
                    for (ItemStack left : p.getInventory().addItem(relic).values())
                        p.getWorld().dropItemNaturally(p.getLocation(), left);
                    Msg.raw(p, plugin.messages().get("dungeon_mgr.finish.7", "&7  A relic was recovered."));
                }
                // The finale can hand out a named legend on a clean clear.
                ItemStack named = plugin.namedItems().rollForKill(MobTier.BOSS);
                if (named != null) {
                    for (ItemStack left : p.getInventory().addItem(named).values())
                        p.getWorld().dropItemNaturally(p.getLocation(), left);
                    Msg.raw(p, plugin.messages().get("dungeon_mgr.finish.8", "&6&l  A legendary item dropped!"));
                }
                // And an edible rolled as for a boss kill.
                ItemStack potion = plugin.edibles().rollForKill(MobTier.BOSS);
                if (potion != null) {
                    for (ItemStack left : p.getInventory().addItem(potion).values())
                        p.getWorld().dropItemNaturally(p.getLocation(), left);
                }
            }

            // A quiet clear fanfare.
            Msg.raw(p, "");
            Compat.levelUp(p);
        }

        // Tear the instance down a few seconds later so everyone can read the board.
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                for (Player p : onlineMembers(run)) leave(p, true);
                cleanup(run);
            }
        }, 100L);
    }

    /** Roll a piece of dungeon loot via the core ItemFactory. */
    private ItemStack rollLoot(DungeonRun run) {
        // Climb the rarity ladder with the run's reward multiplier.
        double roll = rng.nextDouble() * run.rewardMultiplier();
        Rarity rarity;
        // The roll is uniform in [0, multiplier), so at multiplier 1.0 unique and rare cannot
        // occur; at 2.0 unique needs a roll above 1.6, a 20% chance.
        if (roll > 1.6) rarity = Rarity.UNIQUE;
        else if (roll > 1.0) rarity = Rarity.RARE;
        else if (roll > 0.45) rarity = Rarity.MAGIC;
        else rarity = Rarity.COMMON;
        return ItemFactory.create(rarity, ItemFactory.randomSlot());
    }

    // ----------------------------------------------------------- death flow

    /**
     * Intercept a lethal blow inside a dungeon: instead of dying, the player goes
     * to 1 HP and down, and a teammate must reach them. Returns {@code true} if the
     * death was intercepted (the caller should cancel the real death).
     */
    public boolean handleLethal(Player player, DungeonRun run) {
        // A player already down is not intercepted again, so a second lethal hit while down kills
        // them for real.
        if (run == null || run.isGhost(player.getUniqueId())) return false;
        run.down(player.getUniqueId());
        RpgPlayer rp = plugin.players().get(player);
        rp.setCurrentHp(1.0);
        rp.applyDisplayHealth(player);
        player.setAllowFlight(true);
        player.setFlying(true);
        // Invisibility lasts 240 * 50 = 12000 ticks; restore() later overwrites it with a one-tick
        // effect to end it early.
        Compat.invisibility(player, 240 * 50, 0);
        broadcast(run, "&c" + player.getName() + " &7went down! Stand close to revive them.");
        Msg.send(player, plugin.messages().get("dungeon_mgr.handle_lethal.1", "&cYou are down. A party member must reach you."));
        Compat.error(player);
        return true;
    }

    /** Immediately revive a downed player at half health. */
    public void reviveNow(Player player, DungeonRun run) {
        run.revive(player.getUniqueId());
        restore(player);
        RpgPlayer rp = plugin.players().get(player);
        rp.setCurrentHp(rp.getMaxHp() * 0.5);
        rp.applyDisplayHealth(player);
        broadcast(run, "&a" + player.getName() + " &7was revived.");
        Compat.heal(player);
    }

    private void restore(Player player) {
        try { player.setFlying(false); player.setAllowFlight(false); } catch (Throwable ignored) {}
        Compat.invisibility(player, 1, 0);
    }

    // ----------------------------------------------------------------- tick

    /** Advances every active run: time limit, healer aura, revives and secrets. */
    public void tick() {
        // Iterates over a copy because finish, leave and cleanup can remove runs from activeRuns
        // while the loop is running.
        for (DungeonRun run : new ArrayList<DungeonRun>(activeRuns)) {
            if (run.phase() == DungeonRun.Phase.FINISHED) continue;
            if (run.isOverTime()) {
                broadcast(run, "&cTime is up.");
                finish(run, false);
                continue;
            }
            List<Player> online = onlineMembers(run);
            // A run with nobody online is torn down, but its players stay in runsByPlayer, so they
            // still count as in a run until they leave.
            if (online.isEmpty()) { cleanup(run); continue; }

            tickHealer(run, online);
            tickRevives(run, online);
            tickSecrets(run, online);
        }
    }

    /** Party regen aura: heal everyone a little, off the best healer in the party. */
    private void tickHealer(DungeonRun run, List<Player> online) {
        double perSec = 0;
        for (Player p : online) {
            DungeonClass role = run.roleOf(p.getUniqueId());
            if (role == null) continue;
            int level = plugin.players().get(p).getRoleLevel(role);
            perSec = Math.max(perSec, role.partyRegenPerSecond(level));
        }
        if (perSec <= 0) return;
        for (Player p : online) {
            if (run.isGhost(p.getUniqueId())) continue;
            RpgPlayer rp = plugin.players().get(p);
            rp.healHp(perSec);
            rp.applyDisplayHealth(p);
        }
    }

    /** Standing near a downed ally accrues revive progress; a role speeds it up. */
    private void tickRevives(DungeonRun run, List<Player> online) {
        for (Player downed : online) {
            UUID id = downed.getUniqueId();
            if (!run.isGhost(id)) continue;
            double best = 0;
            boolean nearby = false;
            for (Player helper : online) {
                // Downed players cannot revive each other, and a player cannot revive themself.
                if (helper.getUniqueId().equals(id) || run.isGhost(helper.getUniqueId())) continue;
                if (!sameWorldWithin(helper.getLocation(), downed.getLocation(), 4)) continue;
                nearby = true;
                DungeonClass role = run.roleOf(helper.getUniqueId());
                RpgPlayer hrp = plugin.players().get(helper);
                // Progress per tick is the inverse of the helper's revive time; the fastest helper counts.
                double speed = 1.0 / Math.max(0.5, role == null ? 5.0 : role.reviveSeconds(hrp.getRoleLevel(role)));
                best = Math.max(best, speed);
            }
            // Walking away resets progress to zero rather than pausing it.
            if (!nearby) { run.resetReviveProgress(id); continue; }
            run.addReviveProgress(id, best);
            if (run.reviveProgress(id) >= 1.0) reviveNow(downed, run);
        }
    }

    /** Reveal any secret a party member walks close enough to. */
    private void tickSecrets(DungeonRun run, List<Player> online) {
        List<Location> secrets = run.floor().secrets();
        if (secrets.isEmpty()) return;
        for (Player p : online) {
            Location loc = p.getLocation();
            for (int i = 0; i < secrets.size(); i++) {
                // A secret found by one member is skipped for everyone, and findSecret's return
                // value means only the first finder announces it.
                if (run.secretsFound().contains(i)) continue;
                if (!sameWorldWithin(loc, secrets.get(i), 2.5)) continue;
                if (run.findSecret(i)) {
                    broadcast(run, "&b" + p.getName() + " &7found a secret! &b(" + run.secretsFound().size() + "/" + secrets.size() + ")");
                    Compat.orb(p);
                }
            }
        }
    }

    private boolean sameWorldWithin(Location a, Location b, double dist) {
        if (a == null || b == null) return false;
        World wa = a.getWorld(), wb = b.getWorld();
        // Worlds are compared by name and distance is guarded, since Location.distance throws
        // across worlds.
        if (wa == null || wb == null || !wa.getName().equals(wb.getName())) return false;
        try { return a.distance(b) <= dist; } catch (Throwable t) { return false; }
    }

    public void broadcast(DungeonRun run, String msg) {
        for (Player p : onlineMembers(run)) Msg.send(p, msg);
    }

    /** Plugin disable: tear every instance down and clear players. */
    public void shutdown() {
        for (DungeonRun run : new ArrayList<DungeonRun>(activeRuns)) {
            for (Player p : onlineMembers(run)) leave(p, true);
            cleanup(run);
        }
        activeRuns.clear();
        runsByPlayer.clear();
    }
}
