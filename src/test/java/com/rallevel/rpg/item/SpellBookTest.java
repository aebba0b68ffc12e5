package com.rallevel.rpg.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;
import com.rallevel.rpg.player.RpgPlayer;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** /spellbook and casting a spell book with a right-click, as a player would. */
class SpellBookTest extends PluginTest {

    /** Job 23, issue 11: the damage book strikes the zombie in sight for its SP cost; a second cast is on cooldown. */
    @Test
    void damageBookStrikesZombieThenCooldown() {
        // A player faces +Z after joining, so the zombie at z 5 is in sight.
        String out = run("join Alice", "op Alice", "Alice /class sorceress", "Alice /spellbook list", "Alice /spellbook info frost_codex",
                "Alice /spellbook give frost_codex", "spawn ZOMBIE 0 64 5");
        assertTrue(out.contains("[Alice] mending_prayer - Mending Prayer [Heal, 20 SP]\n[Alice] frost_codex - Frost Codex [Ice, 15 SP]"), out);
        assertTrue(out.contains("[Alice] Damage: 12 base (+INT x 1.2)\n[Alice] Range: 16 blocks\n[Alice] Cost: 15 SP   Cooldown: 5s"), out);
        // The zombie is the second entity, after Alice, so its id is 2.
        LivingEntity zombie = (LivingEntity) Bukkit.getWorld("world").getEntityById(2);
        RpgPlayer rp = rpg("Alice");

        out = run("use Alice");
        assertTrue(out.contains("[Alice] SS2 » Frost Codex cast! -15 SP"), out);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), out);
        // 46 is the sorceress's full SP pool.
        assertEquals(46 - 15, rp.getCurrentSp());
        out = run("use Alice");
        assertTrue(out.contains("[Alice] SS2 » Still on cooldown: "), out);
        // A cast refused on cooldown spends no SP.
        assertEquals(46 - 15, rp.getCurrentSp());
    }

    /** Issue 11: the heal book heals the caster by base + INT x multiplier for its SP cost. */
    @Test
    void healBookRestoresHp() {
        run("join Alice", "op Alice", "Alice /class sorceress", "Alice /spellbook give mending_prayer");
        RpgPlayer rp = rpg("Alice");
        // With HP at 1 the heal has room to reach the max-HP cap.
        rp.setCurrentHp(1);
        String out = run("use Alice");
        assertTrue(out.contains("[Alice] SS2 » Mending Prayer cast! -20 SP"), out);
        assertEquals(27, rp.getCurrentHp()); // 1 + 20 + 23 x 1.5, capped at max
        assertEquals(46 - 20, rp.getCurrentSp());
    }

    /** No target or too little SP spends nothing and starts no cooldown; an unknown id is refused. */
    @Test
    void noTargetOrTooLittleSpSpendsNothing() {
        // The zombie at z -5 is behind her, so the first cast finds no target.
        run("join Alice", "op Alice", "Alice /class sorceress", "Alice /spellbook give frost_codex", "spawn ZOMBIE 0 64 -5");
        RpgPlayer rp = rpg("Alice");
        String out = run("use Alice");
        assertTrue(out.contains("[Alice] SS2 » No target in range."), out);
        assertEquals(46, rp.getCurrentSp());

        rp.setCurrentSp(10);
        // Yaw 180 turns her to face the zombie, so now only her 10 SP against the cost of 15
        // refuses the cast.
        out = run("tp Alice 0 64 0 180 0", "use Alice");
        assertTrue(out.contains("[Alice] SS2 » Not enough SP. Need 15 SP."), out);
        assertEquals(10, rp.getCurrentSp());
        // With the pool full again the same cast goes through, so the refusal above came from SP
        // alone.
        rp.setCurrentSp(46);
        assertTrue(run("use Alice").contains("Frost Codex cast!"));

        out = run("Alice /spellbook give nope", "Alice /spellbook info nope");
        // Both give and info refuse the unknown id; the split counts the two messages.
        assertEquals(2, out.split("No such spell book. See /spellbook list.", -1).length - 1, out);
    }
}
