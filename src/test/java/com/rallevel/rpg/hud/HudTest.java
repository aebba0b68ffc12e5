package com.rallevel.rpg.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;

import org.junit.jupiter.api.Test;

/** The HUD task: the sidebar and its /hud toggle, and regeneration once a second. */
class HudTest extends PluginTest {

    @Override
    protected String settings() {
        // 15 VIT x 0.2 = 3 max HP, so two zombie hits kill; a combat tag of one second.
        return "mobs:\n  enabled: false\ncrit:\n  cap: 0\ndodge:\n  cap: 0\n"
                + "stats:\n  hp-per-vitality: 0.2\nregen:\n  combat-tag-seconds: 1\n";
    }

    @Test
    void sidebarShowsAfterASecondAndHudToggles() {
        // The sidebar is only drawn by the once-a-second task, so a tick of 20 is needed.
        run("join Steve", "Steve /class warrior", "join Alex", "tick 20");
        String look = run("look Steve");
        // The bracketed numbers are the sidebar scores, which order the lines top to bottom.
        assertTrue(look.contains("sidebar: Shining Soul II\n  Class: Warrior [7]\n  Level: 1 [6]\n"), look);
        assertTrue(look.contains("  HP: 3 / 3 [4]\n  SP: 10 / 10 [3]\n  Soul: 0% [2]\n  Points: 0 [1]"), look);
        assertFalse(run("look Alex").contains("sidebar"), "no class, no sidebar");

        assertTrue(run("Steve /hud").contains("HUD hidden."));
        // Hiding takes effect at once, without waiting for the task.
        assertFalse(run("look Steve").contains("sidebar"), "hidden at once");
        run("tick 20");
        assertFalse(run("look Steve").contains("sidebar"), "stays hidden");
        assertTrue(run("Steve /hud").contains("HUD shown."));
        run("tick 20");
        assertTrue(run("look Steve").contains("sidebar: Shining Soul II"));
    }

    @Test
    void regenerationWaitsForTheCombatTagAndNeverRevivesTheDead() throws InterruptedException {
        // The zombie is the first spawned entity, id 1. /skill spends all 10 SP, and each hit
        // starts the combat tag.
        run("spawn ZOMBIE 10 64 0", "join Steve", "Steve /class warrior", "join Alex", "Alex /class warrior",
                "Steve /skill", "hurt 1 Steve", "hurt 1 Alex", "hurt 1 Alex");
        assertTrue(run("look Alex").contains("dead"));
        double hp = rpg("Steve").getCurrentHp();
        assertTrue(hp < 3);
        run("tick 20");
        // SP comes back in combat, HP does not.
        assertEquals(1, rpg("Steve").getCurrentSp(), 1e-9);
        assertEquals(hp, rpg("Steve").getCurrentHp(), 1e-9);
        // The combat tag runs on wall-clock time, so the test waits just over its one second.
        Thread.sleep(1100);
        run("tick 20");
        assertEquals(2, rpg("Steve").getCurrentSp(), 1e-9);
        // Out of combat, HP also regains 2 in that second.
        assertEquals(hp + 2, rpg("Steve").getCurrentHp(), 1e-9);
        // Out of combat too, but at 0 HP nothing is pushed until respawn.
        assertEquals(0, rpg("Alex").getCurrentHp(), 1e-9);
        // Alex is dead, so the regenerated value is never written to his health.
        assertTrue(run("look Alex").contains("health 0.0/20.0"));
    }
}
