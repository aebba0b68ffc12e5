package com.rallevel.rpg.mob;

import com.rallevel.rpg.RalleVelRPG;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class MobListener implements Listener {

    private final RalleVelRPG plugin;

    public MobListener(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH with ignoreCancelled: spawns that are already cancelled are never given stats.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        if (!plugin.config().mobsEnabled) {
            return;
        }
        LivingEntity entity = event.getEntity();
        // The null check guards against spawn events fired without an entity.
        if (entity == null || entity instanceof Player) {
            return;
        }
        // Spawns made inside an internal-spawn scope get their stats assigned
        // by the spawning code, so we must not also level-roll them.
        if (plugin.mobs().isInternalSpawn()) {
            return;
        }
        // Mobs inside dungeon floors are managed by the dungeon code; don't
        // auto-level-roll them here.
        if (plugin.dungeons().isInsideAnyFloor(entity.getLocation())) {
            return;
        }
        // Assign stats eagerly so displayed health reflects them.
        plugin.mobs().initialize(entity);
    }
}
