package com.rallevel.rpg.dungeon;

import com.rallevel.rpg.RalleVelRPG;

import java.util.UUID;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;

/**
 * Dungeon-related events: detecting when a run's mob dies so the engine can count it, and cleaning up party /
 * run state on logout.
 */
public class DungeonListener implements Listener {

    private final RalleVelRPG plugin;

    public DungeonListener(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /** A dungeon mob died -- count it against the run that owns it. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMobDeath(final EntityDeathEvent e) {
        LivingEntity mob = e.getEntity();
        if (mob == null || mob instanceof Player) return;
        if (!mob.hasMetadata(DungeonManager.META_RUN)) return;

        // metadata stores the owning run's id string
        String rid = null;
        // The first readable, non-null value wins; values that fail to convert are skipped.
        for (MetadataValue v : mob.getMetadata(DungeonManager.META_RUN)) {
            try {
                rid = v.asString();
                if (rid != null) break;
            } catch (Throwable ignored) {
            }
        }
        if (rid == null) return;

        // Prefer the killer's run; otherwise match the id against every online player's run.
        Player killer = mob.getKiller();
        // A killer in a different run or no run falls back to a search by id, so kills by the
        // environment or outsiders still count.
        DungeonRun run = killer != null ? plugin.dungeons().runOf(killer.getUniqueId()) : null;
        if (run == null || !run.runId().toString().equals(rid)) {
            run = findRunById(rid);
        }
        if (run == null) return;
        plugin.dungeons().onMobKilled(run, mob.getUniqueId());
    }

    /**
     * Only runs with at least one online member can be found; a run whose players are all offline
     * is not matched.
     */
    private DungeonRun findRunById(final String rid) {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            DungeonRun run = plugin.dungeons().runOf(p.getUniqueId());
            if (run != null && run.runId().toString().equals(rid)) return run;
        }
        return null;
    }

    /**
     * Logout: leave any active run and drop any party membership.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onQuit(final PlayerQuitEvent e) {
        Player p = e.getPlayer();
        UUID u = p.getUniqueId();
        // Run state is left before party membership is dropped.
        if (plugin.dungeons().isInRun(u)) {
            plugin.dungeons().leave(p, true);
        }
        plugin.parties().leave(u);
    }
}
