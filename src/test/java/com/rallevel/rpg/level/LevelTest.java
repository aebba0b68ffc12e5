/*
 * Checks XP, level-ups and kill loot through LevelManager, MobManager and NamedItemManager on a
 * running server. settings() fixes zombie XP at 10 for every mob level and raises attack per
 * strength so that one punch kills. write() replaces a file in the data folder, and the matching
 * manager's load() must run before the change takes effect. The tests cover a boss kill from start
 * to finish, the XP curve with carry-over and the max-level cap, and the named-item roll, which is
 * gated by tier and goes in file order.
 */
package com.rallevel.rpg.level;

import com.rallevel.rpg.PluginTest;
import com.rallevel.rpg.item.NamedItemManager;
import com.rallevel.rpg.mob.MobTier;
import com.rallevel.rpg.model.Element;
import com.rallevel.rpg.player.RpgPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 11: XP on kills, levelling and kill loot; the XP curve, the level cap and the named-item drop roll. */
class LevelTest extends PluginTest {

    /** A zombie is worth 10 XP whatever its level, and a Warrior's punch (1 + 15 STR x 100) kills anything. */
    @Override
    protected String settings() {
        return "leveling:\n  mob-xp:\n    zombie: 10\nmobs:\n  xp-per-level: 0\nstats:\n  attack-per-strength: 100\n";
    }

    /**
     * Writes the whole file rather than appending, so each call replaces everything in it; nothing
     * reads the file until its manager loads again.
     */
    private void write(String file, String yml) throws IOException {
        Files.writeString(new File(dataFolder(), file).toPath(), yml);
    }

    @Test
    void bossKillGrantsXpLevelsPointsAndLoot() throws IOException {
        write("items.yml", "items:\n  relic:\n    display-name: Relic\n    material: [GOLDEN_SWORD]\n"
                + "    drop: {min-tier: NORMAL, chance: 1}\n");
        write("items_edible.yml", "items:\n  crumb:\n    display-name: Crumb\n    material: [BREAD]\n"
                + "    heal-hp: 1\n    drop: {min-tier: NORMAL, chance: 1}\n");
        // Both managers are reloaded here because write only changed the files on disk.
        plugin.namedItems().load();
        plugin.edibles().load();
        run("join Steve", "Steve /class warrior");
        String out = run("spawn ZOMBIE 5 64 0");
        // The spawn reply ends in " with id N"; the regex strips everything before the number.
        int id = Integer.parseInt(out.trim().replaceAll(".* with id ", ""));
        LivingEntity boss = (LivingEntity) Bukkit.getWorld("world").getEntityById(id);
        // Fixes the level at 1, the element at physical and the tier at BOSS, so the XP and loot
        // below come from the boss multiplier and not from a random tier roll.
        plugin.mobs().applyExplicit(boss, 1, Element.PHYSICAL, MobTier.BOSS, null);

        // One attack kills the boss; entities lists the dropped items and look reports the vanilla
        // level and XP bar.
        out = run("attack Steve " + id, "entities", "look Steve");
        // 10 XP x 12 (boss) = 120: level 1 -> 2 costs 25, 2 -> 3 costs 90, 5 left over.
        RpgPlayer rp = rpg("Steve");
        assertEquals(3, rp.getLevel());
        assertEquals(5, rp.getXp());
        // Two level-ups grant 8 points, which is 4 per level.
        assertEquals(8, rp.getStatPoints());
        assertTrue(out.contains("Level Up! You are now level 3"), out);
        assertTrue(out.contains("You gained 8 stat points"), out);
        assertTrue(out.contains("Boss slain! (Lv1 Physical)") && out.contains("It dropped something."), out);
        assertTrue(out.contains("A legendary item dropped!"), out);
        assertTrue(out.contains("ITEM GOLDEN_SWORD x1") && out.contains("ITEM BREAD x1"), out);
        // The zombie's own drop, the generic loot (a boss always drops), the named item and the edible.
        assertEquals(4, out.lines().filter(l -> l.matches("\\d+ ITEM .*")).count(), out);
        assertTrue(out.contains("Steve: health 20.0/20.0, level 3, exp 0.03"), out);        // 5 / 191, not vanilla orbs
    }

    @Test
    void xpCurveOverflowAndMaxLevelCap() {
        run("join Steve", "Steve /class warrior");
        LevelManager levels = plugin.levels();
        Player p = Bukkit.getPlayerExact("Steve");
        RpgPlayer rp = rpg("Steve");
        // 25 x level ^ 1.85, rounded.
        assertEquals(325, levels.xpToNext(4));

        // A negative grant changes nothing, and 24 is one short of the 25 needed to reach level 2.
        assertEquals(0, levels.addXp(p, rp, -50));
        assertEquals(0, levels.addXp(p, rp, 24));
        assertEquals(2, levels.addXp(p, rp, 1 + 90 + 10));   // one grant, two levels, 10 carried
        assertEquals(3, rp.getLevel());
        assertEquals(10, rp.getXp());
        assertEquals(8, rp.getStatPoints());

        // The cap is changed in the live config and takes effect at once; at the cap, xpToNext
        // reports Integer.MAX_VALUE, so no grant can level further.
        plugin.config().maxLevel = 5;
        assertEquals(Integer.MAX_VALUE, levels.xpToNext(5));
        // From level 3 only two levels remain: stat points rise by 8 to 16 and stored XP resets to
        // 0.
        assertEquals(2, levels.addXp(p, rp, 1000000));       // stops at the cap, the excess is dropped
        assertEquals(5, rp.getLevel());
        assertEquals(0, rp.getXp());
        assertEquals(16, rp.getStatPoints());
        assertEquals(0, levels.addXp(p, rp, 500));
        assertEquals(0, rp.getXp());
        // At the cap, the vanilla bar shows level 5 with progress full at 1.
        assertEquals(5, p.getLevel());
        assertEquals(1f, p.getExp());
    }

    @Test
    void namedItemsRollByTierInFileOrder() throws IOException {
        write("items.yml", "items:\n"
                + "  dud:\n    material: [DIAMOND]\n    drop: {min-tier: NORMAL, chance: 0}\n"
                + "  relic:\n    material: [DIAMOND]\n"
                + "  ghost:\n    material: [NO_SUCH_MATERIAL]\n    drop: {min-tier: ELITE, chance: 1}\n"
                + "  plate:\n    material: [IRON_CHESTPLATE]\n    drop: {min-tier: CHAMPION, chance: 1}\n"
                + "  charm:\n    material: [GOLD_NUGGET]\n    drop: {min-tier: ELITE, chance: 1}\n");
        NamedItemManager named = plugin.namedItems();
        named.load();
        // NORMAL finds nothing: dud has chance 0, relic has no drop section and every other item
        // needs ELITE or higher.
        assertNull(named.rollForKill(MobTier.NORMAL));
        // A null tier returns null and does not throw.
        assertNull(named.rollForKill(null));
        ItemStack elite = named.rollForKill(MobTier.ELITE);          // ghost cannot be built: the roll goes on
        assertEquals("GOLD_NUGGET", elite.getType().name());
        // CHAMPION and BOSS both reach plate before charm in file order, so a higher tier also
        // meets the lower minimums and takes the first hit.
        assertEquals("IRON_CHESTPLATE", named.rollForKill(MobTier.CHAMPION).getType().name());
        assertEquals("IRON_CHESTPLATE", named.rollForKill(MobTier.BOSS).getType().name());
    }
}
