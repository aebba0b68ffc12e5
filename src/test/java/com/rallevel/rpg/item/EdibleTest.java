package com.rallevel.rpg.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;
import com.rallevel.rpg.player.RpgPlayer;

import org.junit.jupiter.api.Test;

/** /edible and eating an edible, typed as a player would. */
class EdibleTest extends PluginTest {

    /** Job 22: list, info and give; eating heals HP and SP; eating again within the cooldown is refused and uses nothing up. */
    @Test
    void eatHealsThenCooldownRefuses() {
        // The Sorceress class is picked only so the player has HP and SP to restore.
        String out = run("join Alice", "op Alice", "Alice /class sorceress", "Alice /edible list", "Alice /edible info healing_bread",
                "Alice /edible give healing_bread 2");
        assertTrue(out.contains("[Alice] healing_bread - Healing Bread (+30 HP, +10 SP)"), out);
        assertTrue(out.contains("[Alice] Restores: +30 HP  +10 SP\n[Alice] Cooldown: 10s"), out);
        assertTrue(out.contains("[Alice] Drops from: ELITE+ kills, 25.0% chance each"), out);
        assertTrue(out.contains("[Alice] SS2 » Gave 2x Healing Bread to Alice"), out);

        RpgPlayer rp = rpg("Alice");
        rp.setCurrentHp(1);
        rp.setCurrentSp(0);
        out = run("eat Alice");
        assertTrue(out.contains("[Alice] SS2 » +30 HP +10 SP\nAlice ate BREAD"), out);
        // 1 + 30 would be 31. The result is 27, the level 1 Sorceress max, so healing stops at max
        // HP.
        assertEquals(27, rp.getCurrentHp());
        assertEquals(10, rp.getCurrentSp());

        rp.setCurrentHp(1);
        // This is inside the 10 s cooldown, so the eat is cancelled and the second bread is kept.
        out = run("eat Alice", "inv Alice");
        assertTrue(out.contains("[Alice] SS2 » Still on cooldown: "), out);
        assertTrue(out.contains("Alice eats BREAD: cancelled"), out);
        assertTrue(out.contains("slot 0: BREAD x1 \"Healing Bread\""), out);
        assertEquals(1, rp.getCurrentHp());
    }

    /** An unknown id is refused by info and give. */
    @Test
    void unknownIdIsRefused() {
        String out = run("join Alice", "op Alice", "Alice /edible give nope", "Alice /edible info nope", "inv Alice");
        // The message appears once for give and once for info.
        assertEquals(2, out.split("No such edible item. See /edible list.", -1).length - 1, out);
        // The inventory stays empty, so the listing ends at the held slot.
        assertTrue(out.endsWith("holding slot 0\n"), out);
    }
}
