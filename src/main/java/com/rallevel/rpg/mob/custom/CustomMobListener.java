/*
 * Handles entity deaths at HIGH priority, skipping cancelled events and players. Each other death
 * is reported to spawn tracking first. Then, if the entity's metadata resolves to a custom
 * definition, that definition's rolled drops are appended to the event's drop list.
 */
package com.rallevel.rpg.mob.custom;

import com.rallevel.rpg.RalleVelRPG;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * On a non-player death, notifies the spawn tracking and appends a custom mob's own drop
 * table to the event's drops.
 */
public class CustomMobListener implements Listener {

    private final RalleVelRPG plugin;

    public CustomMobListener(RalleVelRPG plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity == null || entity instanceof Player) return;
        // This runs for every non-player mob, custom or not, before the custom lookup.
        plugin.spawns().onMobDeath(entity);
        CustomMob def = plugin.customMobs().definitionOf(entity);
        // An untagged mob, or one whose definition was deleted, resolves to null and keeps only
        // its normal drops.
        if (def == null) return;
        for (ItemStack drop : plugin.customMobs().rollDrops(def)) event.getDrops().add(drop);
    }
}
