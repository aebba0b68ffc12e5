package com.rallevel.rpg.spawn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A configurable natural-spawning box.
 *
 * Each region has a box (two corners), spawn cadence, population caps, an activation
 * gate (nearby players / time-of-day), and a weighted custom-mob roster.
 *
 * The roster is a weighted table stored as a compact string
 * "bossBoneWarden:1;ancientCatapult:5" and rolled each spawn with {@link #rollMobId}.
 */
public class SpawnRegion {

    private final String id;
    private String worldName;
    private double x1, y1, z1;
    private double x2, y2, z2;

    // Spawn behavior
    private int intervalSeconds = 30;   // seconds between spawn cycles
    private int maxAlive = 12;          // per-region live-mob cap (0 = unlimited)
    private int batchSize = 3;          // mobs attempted per cycle

    // Activation gating
    private int activationRadius = 48;  // blocks around the region box that must contain players
    private int minPlayers = 1;         // players required within radius to run (>=1 always)

    // Time-of-day window in Minecraft ticks (0-23999). -1/-1 = always active.
    private int timeStart = -1;
    private int timeEnd = -1;

    private boolean enabled = true;

    /** Weighted mob roster: "customMobId:weight". */
    private final List<String> mobTable = new ArrayList<String>();

    /**
     * Starts at 0, so every region is due on its first check after loading or creation.
     */
    private transient long lastSpawnMillis = 0L;

    public SpawnRegion(String id) {
        // Lower-casing here is what lets SpawnManager.get and delete find regions regardless of
        // case.
        this.id = id.toLowerCase();
    }

    // ------------------------------------------------------------------ persistence

    public static SpawnRegion fromRow(ResultSet rs) throws SQLException {
        SpawnRegion r = new SpawnRegion(rs.getString("id"));
        r.worldName = rs.getString("world");
        r.x1 = rs.getDouble("x1"); r.y1 = rs.getDouble("y1"); r.z1 = rs.getDouble("z1");
        r.x2 = rs.getDouble("x2"); r.y2 = rs.getDouble("y2"); r.z2 = rs.getDouble("z2");
        r.intervalSeconds = rs.getInt("interval_seconds");
        r.maxAlive = rs.getInt("max_alive");
        r.batchSize = rs.getInt("batch_size");
        r.activationRadius = rs.getInt("activation_radius");
        r.minPlayers = rs.getInt("min_players");
        r.timeStart = rs.getInt("time_start");
        r.timeEnd = rs.getInt("time_end");
        // Stored as an integer column; any non-zero value counts as enabled.
        r.enabled = rs.getInt("enabled") != 0;
        String table = rs.getString("mob_table");
        if (table != null && !table.isEmpty()) {
            // Entries are split on ';', so a mob id containing ';' would be split into two
            // entries.
            for (String entry : table.split(";")) {
                String e = entry.trim();
                if (!e.isEmpty()) r.mobTable.add(e);
            }
        }
        return r;
    }

    /** The 17 column values for the REPLACE statement, in column order. */
    public Object[] toRow() {
        StringBuilder sb = new StringBuilder();
        for (String m : mobTable) {
            if (sb.length() > 0) sb.append(';');
            sb.append(m);
        }
        // The order here must match the column list in INSERT_SQL exactly; reordering either
        // breaks the stored row.
        return new Object[]{
                id, worldName, x1, y1, z1, x2, y2, z2,
                intervalSeconds, maxAlive, batchSize, activationRadius, minPlayers,
                timeStart, timeEnd, enabled ? 1 : 0, sb.toString()
        };
    }

    public static final String INSERT_SQL =
            "REPLACE INTO ss2_spawn_regions (id, world, x1, y1, z1, x2, y2, z2, interval_seconds, "
                    + "max_alive, batch_size, activation_radius, min_players, time_start, time_end, "
                    + "enabled, mob_table) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    // ------------------------------------------------------------------ geometry

    public void setCorner(int corner, Location loc) {
        if (loc == null || loc.getWorld() == null) return;
        this.worldName = loc.getWorld().getName();
        if (corner == 1) { x1 = loc.getX(); y1 = loc.getY(); z1 = loc.getZ(); }
        else { x2 = loc.getX(); y2 = loc.getY(); z2 = loc.getZ(); }
    }

    /** True once both corners are set and they span a non-zero area. */
    public boolean hasRegion() {
        // The Y values are ignored, so a box can be flat in height, but it must span at least some
        // X or Z.
        return worldName != null && (x1 != x2 || z1 != z2);
    }

    public World world() {
        return worldName == null ? null : Bukkit.getWorld(worldName);
    }

    public boolean contains(Location loc) {
        if (loc == null || !hasRegion()) return false;
        World w = loc.getWorld();
        if (w == null || !worldName.equals(w.getName())) return false;
        return within(loc.getX(), x1, x2) && within(loc.getY(), y1, y2) && within(loc.getZ(), z1, z2);
    }

    private boolean within(double v, double a, double b) {
        double min = Math.min(a, b), max = Math.max(a, b);
        // Allow a half-block overshoot so "inside" matches intuitive box selection.
        return v >= min - 0.5 && v <= max + 0.5;
    }

    /** Random point inside the box, used as a spawn candidate. */
    public Location randomPoint(Random rng) {
        World w = world();
        if (w == null || !hasRegion()) return null;
        double minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        double minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
        double minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
        double x = minX + rng.nextDouble() * (maxX - minX);
        // The floor of 0.0001 only keeps the term positive when both corners share a Y; the point
        // then sits at that height.
        double y = minY + rng.nextDouble() * Math.max(0.0001, (maxY - minY));
        double z = minZ + rng.nextDouble() * (maxZ - minZ);
        return new Location(w, x, y, z);
    }

    /**
     * Squared horizontal distance from a point to the region's BOX (0 if inside it),
     * or -1 if the point is in another world or the box is not set.
     * This makes activation box-accurate rather than center-based: a player
     * standing anywhere inside a large region is distance 0.
     */
    public double distanceSquaredTo(Location loc) {
        if (loc == null || !hasRegion()) return -1;
        World w = loc.getWorld();
        if (w == null || !worldName.equals(w.getName())) return -1;
        double dx = axisDistance(loc.getX(), x1, x2);
        double dz = axisDistance(loc.getZ(), z1, z2);
        // Y is left out on purpose, so players directly above or below the box count as at
        // distance 0.
        return dx * dx + dz * dz;
    }

    private double axisDistance(double v, double a, double b) {
        double min = Math.min(a, b);
        double max = Math.max(a, b);
        if (v < min) return min - v;
        if (v > max) return v - max;
        return 0;
    }

    /** Whether the world time-of-day is inside the configured active window. */
    public boolean isTimeActive() {
        if (timeStart < 0 || timeEnd < 0) return true;
        World w = world();
        if (w == null) return false;
        // getTime is the day time, so the modulo keeps it within 0-23999.
        long t = w.getTime() % 24000L;
        if (timeStart <= timeEnd) return t >= timeStart && t <= timeEnd;
        // Window wraps midnight.
        return t >= timeStart || t <= timeEnd;
    }

    public boolean isDue(long nowMillis) {
        // The interval is widened to long before multiplying so large values in seconds do not
        // overflow int.
        return nowMillis - lastSpawnMillis >= intervalSeconds * 1000L;
    }

    public void markSpawned(long nowMillis) {
        this.lastSpawnMillis = nowMillis;
    }

    // ------------------------------------------------------------------ mob roster

    public List<String> mobTable() { return mobTable; }

    public void addMob(String customMobId, int weight) {
        // Weights below 1 are stored as 1, so every entry keeps some chance of being picked.
        mobTable.add(customMobId.toLowerCase() + ":" + Math.max(1, weight));
    }

    /** Weighted pick of a custom-mob id from this region's roster. */
    public String rollMobId(Random rng) {
        if (mobTable.isEmpty()) return null;
        int total = 0;
        // The roster string is parsed on every roll.
        List<String> ids = new ArrayList<String>();
        List<Integer> weights = new ArrayList<Integer>();
        for (String entry : mobTable) {
            String[] parts = entry.split(":");
            int w = 1;
            if (parts.length > 1) {
                // A missing or unreadable weight counts as 1, so total is always at least the
                // number of entries and nextInt never gets 0.
                try { w = Math.max(1, Integer.parseInt(parts[1].trim())); } catch (NumberFormatException ignored) {}
            }
            ids.add(parts[0].trim());
            weights.add(w);
            total += w;
        }
        // With weights 1 and 5, a roll of 0 picks the first entry and rolls 1-5 pick the second.
        int roll = rng.nextInt(total);
        for (int i = 0; i < ids.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) return ids.get(i);
        }
        // The roll is always below total, so the loop always returns first; this line only
        // satisfies the compiler.
        return ids.get(0);
    }

    // ------------------------------------------------------------------ accessors

    public String id() { return id; }
    public String worldName() { return worldName; }

    public int intervalSeconds() { return intervalSeconds; }
    public void setIntervalSeconds(int v) { this.intervalSeconds = Math.max(1, v); }
    public int maxAlive() { return maxAlive; }
    public void setMaxAlive(int v) { this.maxAlive = Math.max(0, v); }
    public int batchSize() { return batchSize; }
    public void setBatchSize(int v) { this.batchSize = Math.max(1, v); }
    public int activationRadius() { return activationRadius; }
    public void setActivationRadius(int v) { this.activationRadius = Math.max(0, v); }
    public int minPlayers() { return minPlayers; }
    /**
     * Allows 0, but SpawnManager treats 0 as 1 when checking activation.
     */
    public void setMinPlayers(int v) { this.minPlayers = Math.max(0, v); }
    public int timeStart() { return timeStart; }
    public int timeEnd() { return timeEnd; }
    public void setTimeWindow(int start, int end) {
        this.timeStart = start;
        this.timeEnd = end;
    }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean v) { this.enabled = v; }

    /** Region has a valid box AND at least one mob — the two requirements to spawn. */
    public boolean isPlayable() {
        return hasRegion() && !mobTable.isEmpty();
    }

    /** Human-readable summary of the time window. */
    public String describeWindow() {
        if (timeStart < 0 || timeEnd < 0) return "any time";
        return timeStart + "-" + timeEnd;
    }
}
