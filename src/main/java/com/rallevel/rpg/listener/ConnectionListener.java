package com.rallevel.rpg.listener;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.item.ItemStats;
import com.rallevel.rpg.player.RpgPlayer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Player connections: the RPG record is made on join, saved and dropped on quit, and its pools
 * are refilled on respawn.
 */
public class ConnectionListener implements Listener {

    private final RalleVelRPG plugin;

    public ConnectionListener(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at LOWEST so the record exists before any other join handler, as listeners that only
     * use getCached rely on. A player with a class gets the same refresh onEnable gives players
     * already online.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        RpgPlayer rp = plugin.players().get(p);
        if (!rp.hasClass()) return;
        // Max pools are recomputed from worn gear before the health display is drawn from them.
        rp.recalcMax(ItemStats.of(p));
        rp.applyDisplayHealth(p);
        plugin.levels().applyXpBar(p, rp);
    }

    /**
     * Runs at MONITOR, after DungeonListener.onQuit (HIGH) has used the record, so nothing creates
     * it again once it is saved and dropped.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // Only unloads by id; the player object is not needed after this.
        plugin.players().unload(e.getPlayer().getUniqueId());
    }

    /** A lethal hit leaves RPG HP at 0; the player comes back with full HP and SP. */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        RpgPlayer rp = plugin.players().get(p);
        if (!rp.hasClass()) return;
        // Max pools first, since the setters clamp to them; gear dropped on death no longer counts.
        rp.recalcMax(ItemStats.of(p));
        rp.setCurrentHp(rp.getMaxHp());
        rp.setCurrentSp(rp.getMaxSp());
        // Redrawn only after both pools are refilled, so the display shows them full.
        rp.applyDisplayHealth(p);
        plugin.levels().applyXpBar(p, rp);
    }
}
