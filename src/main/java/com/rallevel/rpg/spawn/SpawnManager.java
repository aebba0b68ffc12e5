package com.rallevel.rpg.spawn;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.mob.custom.CustomMob;
import com.rallevel.rpg.storage.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;

/**
 * Natural-spawning engine.
 *
 * Design goals:
 *  - Region saves and deletes go through the database asynchronously.
 *  - Each tick scans only a small batch of regions (round-robin), amortizing the load.
 *  - Strictly gated by: global live cap, per-region live cap, player activation
 *    radius, and TPS health. If the server is lagging, it backs off entirely.
 *  - We do NOT scan all entities (costly) — we only track what we spawned.
 */
public class SpawnManager {

    /** Metadata key marking mobs spawned by the system (link back to their region). */
    public static final String META_REGION = "ss2_region";

    private final RalleVelRPG plugin;
    private final Random rng = new Random();

    private final Map<String, SpawnRegion> regions = new ConcurrentHashMap<String, SpawnRegion>();
    /** Live mobs spawned per region (validity checked lazily). */
    private final Map<String, List<LivingEntity>> alive = new HashMap<String, List<LivingEntity>>();

    private TpsMonitor tpsMonitor;
    private int cursor = 0;

    public SpawnManager(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    public void setTpsMonitor(TpsMonitor tpsMonitor) {
        this.tpsMonitor = tpsMonitor;
    }

    // ------------------------------------------------------------------ storage

    /** Load all regions from the database. */
    public void loadAll() {
        regions.clear();
        Database db = plugin.database();
        if (!db.isAvailable()) return;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = db.prepare("SELECT * FROM ss2_spawn_regions");
            rs = ps.executeQuery();
            while (rs.next()) {
                SpawnRegion region = SpawnRegion.fromRow(rs);
                regions.put(region.id(), region);
            }
            plugin.getLogger().info("Loaded " + regions.size() + " spawn region(s).");
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "Could not load spawn regions.", t);
        } finally {
            Database.close(rs);
            Database.close(ps);
        }
    }

    public SpawnRegion get(String id) {
        // Ids are stored lower-cased, so lookups are case-insensitive.
        return id == null ? null : regions.get(id.toLowerCase());
    }

    public Collection<SpawnRegion> all() {
        return regions.values();
    }

    public SpawnRegion create(String id) {
        SpawnRegion region = new SpawnRegion(id);
        regions.put(region.id(), region);
        save(region);
        return region;
    }

    /** Persist a region asynchronously. */
    public void save(SpawnRegion r) {
        if (r == null) return;
        regions.put(r.id(), r);
        // REPLACE means saving an existing id overwrites its row instead of adding another.
        plugin.database().executeAsync(SpawnRegion.INSERT_SQL, r.toRow());
    }

    public boolean delete(String id) {
        SpawnRegion removed = regions.remove(id.toLowerCase());
        if (removed == null) return false;
        despawnRegion(removed.id());
        plugin.database().executeAsync("DELETE FROM ss2_spawn_regions WHERE id = ?", removed.id());
        return true;
    }

    // ------------------------------------------------------------------ tracking

    private List<LivingEntity> aliveList(String regionId) {
        List<LivingEntity> list = alive.get(regionId);
        if (list == null) {
            list = new ArrayList<LivingEntity>();
            alive.put(regionId, list);
        }
        return list;
    }

    /** Count live mobs for a region, evicting dead/invalid references in the process. */
    private int liveCount(String regionId) {
        List<LivingEntity> list = aliveList(regionId);
        Iterator<LivingEntity> it = list.iterator();
        while (it.hasNext()) {
            LivingEntity le = it.next();
            boolean gone;
            try {
                // Throwing on a stale reference is treated as gone so one bad entry cannot stop
                // the count.
                gone = le == null || le.isDead() || !le.isValid();
            } catch (Throwable ignored) {
                gone = true;
            }
            if (gone) it.remove();
        }
        return list.size();
    }

    public int totalLive() {
        int total = 0;
        // The key set is copied first because liveCount can add an empty list to alive through
        // aliveList.
        for (String id : new ArrayList<String>(alive.keySet())) total += liveCount(id);
        return total;
    }

    /** Despawn every mob a region has spawned (used on delete / shutdown). */
    public void despawnRegion(String regionId) {
        // The list is removed before despawning, so later counts for this region start from empty.
        List<LivingEntity> list = alive.remove(regionId);
        if (list == null) return;
        for (LivingEntity le : list) {
            try {
                if (le != null && le.isValid()) le.remove();
            } catch (Throwable ignored) {}
        }
    }

    /** Drops a dead mob from its region's tracking list so counts stay accurate without polling. */
    public void onMobDeath(Entity entity) {
        String regionId = regionIdOf(entity);
        if (regionId == null) return;
        List<LivingEntity> list = alive.get(regionId);
        if (list == null) return;
        Iterator<LivingEntity> it = list.iterator();
        while (it.hasNext()) {
            LivingEntity le = it.next();
            // Matched by UUID rather than by reference, so the lookup works even if a different
            // object stands for the same entity.
            if (le != null && le.getUniqueId().equals(entity.getUniqueId())) {
                it.remove();
                // Only the first match is removed, because one entity is added to a list once per
                // spawn.
                return;
            }
        }
    }

    /** Region id a spawned mob belongs to, or null if it wasn't spawned by us. */
    public String regionIdOf(Entity entity) {
        if (entity == null || !entity.hasMetadata(META_REGION)) return null;
        for (MetadataValue v : entity.getMetadata(META_REGION)) {
            try {
                String id = v.asString();
                // Returns the first value that reads as a string, since other plugins may attach
                // values under the same key.
                if (id != null) return id;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    // ------------------------------------------------------------------ tick

    /** Run one amortized pass. */
    public void tick() {
        if (regions.isEmpty()) return;
        // Master kill-switch — the spawner does nothing unless enabled in settings.
        if (!plugin.config().spawnerEnabled) return;

        // Health gates — back off entirely when the server is under load.
        if (tpsMonitor != null && !tpsMonitor.isHealthy(plugin.config().spawnerMinTps)) return;

        int globalCap = plugin.config().spawnerGlobalCap;
        int total = totalLive();
        // A cap of 0 or less means no global limit.
        if (globalCap > 0 && total >= globalCap) return;

        // Round-robin a small, bounded number of regions per tick to spread the work.
        List<SpawnRegion> ordered = new ArrayList<SpawnRegion>(regions.values());
        // Clamped to at least 1 and at most the region count, so a zero setting still processes
        // one region and a large one never visits a region twice in a pass. With 10 regions and a
        // setting of 4, ticks cover regions 0-3, 4-7, then 8, 9, 0, 1.
        int perTick = Math.max(1, Math.min(plugin.config().spawnerRegionsPerCycle, ordered.size()));
        long now = System.currentTimeMillis();

        for (int i = 0; i < perTick; i++) {
            // cursor persists between ticks but the region list is rebuilt each time, so it is
            // wrapped here in case regions were deleted and the list shrank below it.
            if (cursor >= ordered.size()) cursor = 0;
            SpawnRegion region = ordered.get(cursor++);
            try {
                // total is the running global count, so later regions in the same pass see the
                // mobs earlier ones just added and the global cap holds across the whole pass.
                total += processRegion(region, now, globalCap, total);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Spawn region '" + region.id() + "' failed this cycle.", t);
            }
        }
    }

    /** Attempt to spawn for one region; returns number of mobs actually spawned. */
    private int processRegion(SpawnRegion region, long now, int globalCap, int globalLive) {
        if (!region.isEnabled() || !region.isPlayable()) return 0;
        if (!region.isDue(now)) return 0;
        if (!region.isTimeActive()) return 0;

        World world = region.world();
        if (world == null) return 0;

        // Activation gate: require at least minPlayers within activationRadius of the region.
        if (countNearbyPlayers(region, world) < Math.max(1, region.minPlayers())) return 0;

        int live = liveCount(region.id());
        if (region.maxAlive() > 0 && live >= region.maxAlive()) {
            // Marking the region as spawned even though nothing spawned restarts its interval, so
            // a full region is not re-counted on every pass.
            region.markSpawned(now); // wait a full interval before re-checking
            return 0;
        }

        // Determine how many we can add without breaching either cap.
        int budget = region.maxAlive() > 0 ? (region.maxAlive() - live) : Integer.MAX_VALUE;
        // globalLive can exceed globalCap only if the cap was lowered at runtime; the negative
        // result is clamped to 0 on the next line.
        if (globalCap > 0) budget = Math.min(budget, globalCap - globalLive);
        int batch = Math.min(region.batchSize(), Math.max(0, budget));
        if (batch <= 0) return 0;

        int spawned = 0;
        // Each candidate point gets up to three tries on average; with batch 3 at most 9 points
        // are sampled, and the loop stops early once the batch is filled.
        int attempts = batch * 3; // a few retries so air-pockets don't waste the whole batch
        while (attempts-- > 0 && spawned < batch) {
            Location point = region.randomPoint(rng);
            // A null point means the world or box is gone, which no retry can fix, so the loop
            // ends instead of using up attempts.
            if (point == null) break;
            if (!isSpawnable(point)) continue;

            String mobId = region.rollMobId(rng);
            CustomMob template = plugin.customMobs().get(mobId);
            if (template == null) continue;

            LivingEntity entity = plugin.customMobs().spawn(template, point);
            if (entity == null) continue;

            // This metadata is how regionIdOf and onMobDeath later link the entity back to its
            // region.
            entity.setMetadata(META_REGION, new FixedMetadataValue(plugin, region.id()));
            // Let Bukkit despawn the mob once players move away.
            try { entity.setRemoveWhenFarAway(true); } catch (Throwable ignored) {}
            aliveList(region.id()).add(entity);
            spawned++;
        }

        // The interval restarts even if zero mobs spawned, so a region whose points all fail is
        // not retried every tick.
        region.markSpawned(now);
        return spawned;
    }

    /**
     * Count players within the activation radius of the region's BOX (not just its
     * center): a player standing inside the region counts even if the region is large
     * and its center lies far away.
     */
    private int countNearbyPlayers(SpawnRegion region, World world) {
        int radius = Math.max(0, region.activationRadius());
        // Squared, to compare with distanceSquaredTo without a square root; a long cast would
        // overflow neither way, the double avoids int overflow for radii above about 46340.
        double r2 = (double) radius * radius;
        int n = 0;
        List<Player> players;
        try {
            players = world.getPlayers();
        } catch (Throwable t) {
            return 0;
        }
        if (players == null) return 0;
        for (Player p : players) {
            double d2 = region.distanceSquaredTo(p.getLocation());
            // A result of -1 means another world or an unset box, so those players never count.
            if (d2 >= 0 && d2 <= r2) n++;
        }
        return n;
    }

    /** Cheap solidity / headroom check for a candidate spawn point. */
    private boolean isSpawnable(Location loc) {
        World world = loc.getWorld();
        if (world == null) return false;
        // Only spawn inside already-loaded chunks — avoids forcing chunk loads (expensive).
        try {
            // Shifting block coordinates right by 4 gives chunk coordinates, for example block x
            // 37 is in chunk 2 and block x -1 is in chunk -1.
            if (!world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) return false;
            int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
            // Requires the feet block and the block above to be non-solid, so there are two blocks
            // of headroom; the block underneath is not checked.
            if (world.getBlockAt(x, y, z).getType().isSolid()) return false;
            return !world.getBlockAt(x, y + 1, z).getType().isSolid();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Despawn everything we own to avoid strays. */
    public void shutdown() {
        for (String regionId : new ArrayList<String>(alive.keySet())) despawnRegion(regionId);
        alive.clear();
    }
}
