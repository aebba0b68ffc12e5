/*
 * Tests class skills cast with /skill or with sneak and right-click, and the /soul meter.
 * settings() makes mobs plain and unlevelled and turns off crit and dodge rolls. The tests cover
 * cost and cooldown, skill radius, refusals that must spend nothing, a Priestess heal that reaches
 * another player, and how hits and kills charge the soul meter.
 */
package com.rallevel.rpg.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;
import com.rallevel.rpg.model.Affix;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** /skill, sneak + right-click and /soul: cost, cooldown, refusals and the soul meter. */
class SkillTest extends PluginTest {

    @Override
    protected String settings() {
        // Plain mobs, no crit or dodge rolls; Whirlwind hits for (1 + 15 STR) x 0.5 = 8.
        return "mobs:\n  enabled: false\ncrit:\n  cap: 0\ndodge:\n  cap: 0\n"
                + "skills:\n  warrior:\n    damage-mult: 0.5\n  dragonute:\n    cost: 13\n"
                + "soul:\n  charge-per-hit: 3\n  max-charge: 6\n";
    }

    @Test
    void skillCommandCastsWhirlwindForCostThenCoolsDown() {
        // Two zombies stand 2 blocks away and one stands 20 blocks away, which checks the radius.
        run("join Steve", "Steve /class warrior", "spawn ZOMBIE 2 64 0", "spawn ZOMBIE 0 64 2", "spawn ZOMBIE 20 64 0");
        assertTrue(run("Steve /skill").contains("[Steve] SS2 » ✦ Whirlwind cast! -10 SP"));
        String mobs = run("entities");
        // Each nearby zombie drops from 20 to 12, the hit of 8 worked out in settings().
        assertTrue(mobs.contains("2 ZOMBIE 12.0/20.0") && mobs.contains("3 ZOMBIE 12.0/20.0"), mobs);
        assertTrue(mobs.contains("4 ZOMBIE 20.0/20.0"), "out of the radius: " + mobs);
        // The Warrior's full 10 SP is spent on the one cast.
        assertEquals(0, rpg("Steve").getCurrentSp(), 1e-9);
        assertTrue(run("Steve /skill").contains("Whirlwind is on cooldown ("));
    }

    @Test
    void sneakRightClickCastsUnlessTheHeldItemTakesTheClick() {
        run("join Steve", "Steve /class warrior", "spawn ZOMBIE 2 64 0", "spawn ZOMBIE 0 64 2");
        // A right-click without sneaking casts nothing.
        assertFalse(run("use Steve").contains("Whirlwind"), "not sneaking");
        run("/spellbook give frost_codex Steve", "sneak Steve on");
        assertFalse(run("use Steve").contains("Whirlwind"), "the spell book takes the click");
        // Holding slot 1 leaves the book, so the sneaking click goes through to the skill.
        run("hold Steve 1");
        assertTrue(run("use Steve").contains("Whirlwind cast! -10 SP"));
    }

    @Test
    void refusedOrFizzledCastsCostNothing() {
        run("join Dana", "Dana /class dragonute", "join Sora", "Sora /class sorceress");
        // Cost 13 against 12 SP.
        assertTrue(run("Dana /skill").contains("Not enough SP. Need 13 SP."));
        assertEquals(12, rpg("Dana").getCurrentSp(), 1e-9);
        // +5 Max SP in hand fills her pool to 17; put away just before the cast, it is 12 again.
        ItemStack gem = new ItemStack(Material.STICK);
        ItemMeta meta = gem.getItemMeta();
        meta.setLore(List.of(Affix.MAX_SP.render(5)));
        gem.setItemMeta(meta);
        // The stick's only lore line is the rendered +5 Max SP affix, which counts while the stick
        // is held.
        Bukkit.getPlayerExact("Dana").getInventory().setItemInHand(gem);
        // /stats recomputes the pools with the affix, so 17 SP fits under the raised maximum.
        run("Dana /stats");
        rpg("Dana").setCurrentSp(17);
        // Switching slots brings max SP back to 12 and the pool falls to 12 as well, so the cast
        // still falls short and SP is left at 12.
        assertTrue(run("hold Dana 1", "Dana /skill").contains("Not enough SP. Need 13 SP."));
        assertEquals(12, rpg("Dana").getCurrentSp(), 1e-9);
        // Blaze with nothing in range fizzles: no SP spent, no cooldown started.
        double sp = rpg("Sora").getCurrentSp();
        assertTrue(run("Sora /skill").contains("No target in range for Blaze."));
        assertEquals(sp, rpg("Sora").getCurrentSp(), 1e-9);
        // A zombie 3 blocks away is within Blaze's range.
        run("spawn ZOMBIE 3 64 0");
        assertTrue(run("Sora /skill").contains("Blaze cast! -10 SP"));
        assertEquals(sp - 10, rpg("Sora").getCurrentSp(), 1e-9);
    }

    @Test
    void priestessHealsHerselfAndClassedPlayersNearby() {
        // The zombie is entity 1, spawned before both players, and each player takes one hit from
        // it.
        run("spawn ZOMBIE 2 64 0", "join Pia", "Pia /class priestess", "join Wes", "Wes /class warrior",
                "hurt 1 Pia", "hurt 1 Wes");
        assertTrue(rpg("Pia").getCurrentHp() < rpg("Pia").getMaxHp() && rpg("Wes").getCurrentHp() < rpg("Wes").getMaxHp());
        String out = run("Pia /skill");
        // Wes is told who healed him, and both players end at full HP.
        assertTrue(out.contains("[Wes] SS2 » You were healed by Pia."), out);
        assertEquals(rpg("Pia").getMaxHp(), rpg("Pia").getCurrentHp(), 1e-9);
        assertEquals(rpg("Wes").getMaxHp(), rpg("Wes").getCurrentHp(), 1e-9);
    }

    @Test
    void soulUnleashesOnlyOnAFullMeterChargedByHitsAndKills() {
        // With plain 20 HP mobs, the first punch hits without killing.
        run("join Steve", "Steve /class warrior", "spawn ZOMBIE 2 64 0", "attack Steve 2");
        // One hit of 3 on a meter of 6.
        assertTrue(run("Steve /soul").contains("Soul not ready: 50%."));
        run("attack Steve 2"); // the kill fills it
        String spawned = run("spawn ZOMBIE 0 64 2");
        String out = run("Steve /soul");
        // 25 base + 5 INT x 1.25, as Light damage for a Warrior.
        assertTrue(out.contains("SOUL UNLEASHED! Light blast hit 1 enemies for 31 each."), out);
        // The blast kills the newly spawned zombie; if one is still listed, the spawn reply is
        // shown as the failure message.
        assertFalse(run("entities").contains("ZOMBIE"), spawned);
        // Unleashing empties the meter.
        assertTrue(run("Steve /soul").contains("Soul not ready: 0%."));
    }
}
