package com.rallevel.rpg.dungeon;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.util.Compat;
import com.rallevel.rpg.util.Msg;

import org.bukkit.entity.Player;

/**
 * Progression for the dungeon layer: Catacombs XP and per-class role XP.
 *
 * <p>Both curves use {@code xp = base * level^exponent}; the max levels, bases, and exponents come from the
 * plugin config.
 */
public class DungeonLevelManager {

    private final RalleVelRPG plugin;

    public DungeonLevelManager(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    // --- Catacombs ----------------------------------------------------------------------------------------------

    /** Catacombs XP needed to go from {@code current} to the next level; {@code MAX_VALUE} once maxed. */
    public int catacombsXpToNext(final int current) {
        int max = plugin.config().catacombsMaxLevel;
        if (current >= max) return Integer.MAX_VALUE;
        // Level 0 gives 0 XP needed when the exponent is positive. Example: base 50, exponent 1.5,
        // level 4 needs round(50 * 8) = 400.
        return (int) Math.round(plugin.config().catacombsXpBase * Math.pow(current, plugin.config().catacombsXpExponent));
    }

    /**
     * Awards Catacombs XP, levelling through the curve. Returns the number of levels gained.
     */
    public int addCatacombsXp(final Player p, final RpgPlayer r, final int amount) {
        // Zero or negative amounts never reduce XP or level.
        if (amount <= 0) return 0;
        int max = plugin.config().catacombsMaxLevel;
        int level = r.getCatacombsLevel();
        if (level >= max) return 0;
        int xp = r.getCatacombsXp() + amount;
        int gained = 0;
        // Several levels can be gained from one award; leftover XP carries into the next level.
        while (level < max) {
            int need = catacombsXpToNext(level);
            if (need == Integer.MAX_VALUE || xp < need) break;
            xp -= need;
            level++;
            gained++;
        }
        r.setCatacombsLevel(level);
        // At max level stored XP is reset to 0 so overflow is discarded.
        r.setCatacombsXp(level >= max ? 0 : xp);

        // A null player still gets the XP; only the message and level-up effect are skipped.
        if (gained > 0 && p != null) {
            Msg.send(p, plugin.messages().get("dungeon_levels.add_catacombs_xp.1", "&5&lCatacombs Level {level}&7 reached.", "{level}", level));
            Compat.levelUp(p);
        }
        return gained;
    }

    // --- Role level ---------------------------------------------------------------------------------------------

    /** Role XP needed to go from {@code current} to the next level; {@code MAX_VALUE} once the role is capped. */
    public int roleXpToNext(final int current) {
        int max = plugin.config().roleMaxLevel;
        if (current >= max) return Integer.MAX_VALUE;
        // Same curve shape as Catacombs but with the role's own base, exponent and cap.
        return (int) Math.round(plugin.config().roleXpBase * Math.pow(current, plugin.config().roleXpExponent));
    }

    /**
     * Awards role XP for the given class, levelling through the role curve up to the role max level. Returns
     * levels gained.
     */
    public int addRoleXp(final Player p, final RpgPlayer r, final DungeonClass dc, final int amount) {
        // A null class awards nothing.
        if (dc == null || amount <= 0) return 0;
        int max = plugin.config().roleMaxLevel;
        int level = r.getRoleLevel(dc);
        if (level >= max) return 0;
        int xp = r.getRoleXp(dc) + amount;
        int gained = 0;
        while (level < max) {
            int need = roleXpToNext(level);
            if (need == Integer.MAX_VALUE || xp < need) break;
            xp -= need;
            level++;
            gained++;
        }
        r.setRoleLevel(dc, level);
        // Each class keeps its own level and XP; capped roles hold 0 XP.
        r.setRoleXp(dc, level >= max ? 0 : xp);

        if (gained > 0 && p != null) {
            Msg.send(p, plugin.messages().get("dungeon_levels.add_role_xp.1", "{colored} &7is now level &f{level}&7.", "{colored}", dc.colored(), "{level}", level));
        }
        return gained;
    }
}
