/*
 * Checks that a player killed by mob hits respawns with RPG HP and SP refilled and the vanilla bar
 * full, and that the refilled pool survives one more hit.
 */
package com.rallevel.rpg.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;

import org.junit.jupiter.api.Test;

/** Respawn after an RPG death. */
class ConnectionListenerTest extends PluginTest {

    @Override
    protected String settings() {
        // 15 VIT x 0.2 = 3 max HP: two zombie hits kill, one does not.
        return "mobs:\n  enabled: false\ndodge:\n  cap: 0\nstats:\n  hp-per-vitality: 0.2\n";
    }

    @Test
    void killedByMobsRespawnsWithFullPoolsAndSurvivesTheNextHit() {
        // /skill spends the Warrior's SP first, so the 10 SP after respawn shows that the respawn
        // refilled it; entity 2 is the zombie that lands both hits.
        run("join Steve", "Steve /class warrior", "Steve /skill", "spawn ZOMBIE 2 64 0", "hurt 2 Steve", "hurt 2 Steve");
        assertTrue(run("look Steve").contains("dead"));
        run("respawn Steve");
        assertEquals(3, rpg("Steve").getCurrentHp(), 1e-9);
        assertEquals(10, rpg("Steve").getCurrentSp(), 1e-9);
        assertTrue(run("look Steve").contains("health 20.0/20.0"));
        assertFalse(run("hurt 2 Steve").contains("dead"));
        assertTrue(rpg("Steve").getCurrentHp() > 0);
    }
}
