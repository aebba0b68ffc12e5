package com.rallevel.rpg.hud;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.config.PluginConfig;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.util.Msg;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Runs once a second for every online player with a class: SP and HP regeneration (vanilla
 * regeneration is cancelled for them by DamageListener.onRegen), then the sidebar for players
 * whose HUD flag is on.
 */
public class HudTask extends BukkitRunnable {

    private final RalleVelRPG plugin;

    public HudTask(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        PluginConfig cfg = plugin.config();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            // getCached, so the task never creates a record.
            RpgPlayer rp = plugin.players().getCached(p.getUniqueId());
            // Players without a class get neither regeneration nor the sidebar.
            if (rp == null || !rp.hasClass()) continue;
            // At 0 HP the player is dying or dead; respawn refills the pools, and a health bar
            // pushed now would kill again.
            if (rp.getCurrentHp() > 0) {
                // SP regenerates even in combat; only HP waits for the combat tag.
                rp.regenSp(cfg.spRegen);
                // HP comes back only once the combat tag has run out.
                if (!rp.isInCombat(cfg.combatTagSeconds)) rp.healHp(cfg.hpRegen);
                // Sent every second after regeneration, so the client's health bar follows the HP
                // pool.
                rp.applyDisplayHealth(p);
            }
            // Outside the HP check, so the sidebar still updates while the player is at 0 HP.
            if (rp.isHudEnabled()) plugin.hud().show(p, Msg.color(cfg.hudTitle), lines(rp));
        }
    }

    /** The scoreboard.yml lines with the player's values in place of the tokens. */
    private List<String> lines(RpgPlayer rp) {
        // Rounded as on the /stats sheet: HP up, SP down, maxima to the nearest whole number.
        int soul = (int) Math.round(100.0 * rp.getSoulCharge() / Math.max(1, plugin.config().soulMax));
        List<String> out = new ArrayList<>();
        for (String line : plugin.scoreboardConfig().lines()) {
            out.add(Msg.color(line
                    .replace("{class}", rp.getRpgClass().colored())
                    .replace("{level}", String.valueOf(rp.getLevel()))
                    .replace("{xp}", plugin.levels().progressBar(rp, 10))
                    .replace("{hp}", String.valueOf((int) Math.ceil(rp.getCurrentHp())))
                    .replace("{max_hp}", String.valueOf(Math.round(rp.getMaxHp())))
                    .replace("{sp}", String.valueOf((int) Math.floor(rp.getCurrentSp())))
                    .replace("{max_sp}", String.valueOf(Math.round(rp.getMaxSp())))
                    .replace("{soul}", String.valueOf(soul))
                    .replace("{points}", String.valueOf(rp.getStatPoints()))));
        }
        return out;
    }
}
