package com.rallevel.rpg.level;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.config.PluginConfig;
import com.rallevel.rpg.item.ItemStats;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.util.Compat;
import com.rallevel.rpg.util.Msg;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Handles leveling: experience progression, stat point awards, XP bar display,
 * and level-on-level-up messaging.
 *
 * Experience formulas:
 *  - XP needed for next level uses a curved formula:
 *      xpNeeded(level) = base * level ^ exponent
 *  - XP from mob kills comes from EntityDeathEvent (handled by ExperienceListener).
 */
public class LevelManager {

    private final RalleVelRPG plugin;

    public LevelManager(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /**
     * Curve example: base 100, exponent 1.5, level 4 gives 100 * 8 = 800 XP. At or past maxLevel,
     * Integer.MAX_VALUE acts as "unreachable" so loops and bars treat the player as capped.
     */
    public int xpToNext(int level) {
        PluginConfig config = plugin.config();
        if (level >= config.maxLevel) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.round(config.xpBase * Math.pow(level, config.xpExponent));
    }

    /** Grants XP to a player and handles all level-up consequences. Returns levels gained. */
    public int addXp(Player player, RpgPlayer rpg, int amount) {
        // Zero or negative amounts are ignored, so XP can never be taken away through this method.
        if (!rpg.hasClass() || amount <= 0) {
            return 0;
        }
        PluginConfig config = plugin.config();
        // Capped players never bank XP; the bar is redrawn so it shows full.
        if (rpg.getLevel() >= config.maxLevel) {
            rpg.setXp(0);
            applyXpBar(player, rpg);
            return 0;
        }

        int levelsGained = 0;
        // Apply XP in chunks so overflow rolls into next level correctly.
        int remaining = rpg.getXp() + amount;
        int level = rpg.getLevel();

        // Several levels can be gained from one grant; the loop stops at maxLevel even with XP
        // left over.
        while (level < config.maxLevel) {
            int needed = xpToNext(level);
            if (remaining < needed) {
                break;
            }
            remaining -= needed;
            level++;
            levelsGained++;
        }

        rpg.setLevel(level);
        if (level >= config.maxLevel) {
            // Excess XP is dropped on reaching the cap, keeping the cap invariant of 0 stored XP.
            remaining = 0;
        }
        rpg.setXp(remaining);

        if (levelsGained > 0) {
            // Stat points are granted per level crossed, not per call.
            rpg.addStatPoints(levelsGained * config.statPointsPerLevel);
            onLevelUp(player, rpg, levelsGained);
        }
        applyXpBar(player, rpg);
        return levelsGained;
    }

    private void onLevelUp(Player player, RpgPlayer rpg, int count) {
        // Refresh max HP/SP from the current items and fully heal.
        rpg.recalcMax(ItemStats.of(player));
        rpg.setCurrentHp(rpg.getMaxHp());
        rpg.setCurrentSp(rpg.getMaxSp());
        rpg.applyDisplayHealth(player);

        // Visual + audio juice.
        Compat.levelUp(player);
        Msg.raw(player, plugin.messages().get("level.on_level_up.1", "&6&l\u2726 Level Up! &eYou are now level &f{level}", "{level}", rpg.getLevel()));
        Msg.raw(player, plugin.messages().get("level.on_level_up.2", "&7You gained &f{value} &7stat points. Spend them with &f/allocate&7.", "{value}", count * plugin.config().statPointsPerLevel));
    }

    /** Updates the vanilla XP bar to show progress toward the next level. */
    public void applyXpBar(Player player, RpgPlayer rpg) {
        if (!rpg.hasClass()) {
            return;
        }
        int needed = xpToNext(rpg.getLevel());
        float progress;
        // The capped sentinel (or a non-positive curve value) shows a full bar instead of
        // dividing.
        if (needed == Integer.MAX_VALUE || needed <= 0) {
            progress = 1f;
        } else {
            // Clamped to 0..1 because setExp rejects values outside that range.
            progress = Math.max(0f, Math.min(1f, (float) rpg.getXp() / (float) needed));
        }
        player.setLevel(rpg.getLevel());
        player.setExp(progress);
    }

    /**
     * Formats a progress bar like "§a|||||||||||§8|||||||||||" showing XP progress,
     * usable in action bar or chat. width e.g. 20.
     */
    public String progressBar(RpgPlayer rpg, int width) {
        int needed = xpToNext(rpg.getLevel());
        double ratio = (needed == Integer.MAX_VALUE || needed <= 0)
                ? 1.0
                : Math.max(0d, Math.min(1d, (double) rpg.getXp() / needed));
        // Example: ratio 0.5 and width 20 gives 10 green bars, then a colour switch, then 10 gray
        // bars.
        int filled = (int) Math.round(ratio * width);
        StringBuilder sb = new StringBuilder();
        sb.append(ChatColor.GREEN);
        for (int i = 0; i < width; i++) {
            // When filled equals width the gray colour is never appended, so a full bar is all
            // green.
            if (i == filled) {
                sb.append(ChatColor.DARK_GRAY);
            }
            sb.append('|');
        }
        return sb.toString();
    }
}
