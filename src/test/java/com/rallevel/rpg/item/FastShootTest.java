package com.rallevel.rpg.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;

import org.junit.jupiter.api.Test;

/** Fast Shoot bows, shot barely drawn from the console as a player would. */
class FastShootTest extends PluginTest {

    /** Job 24, issue 18: a Fast Shoot bow sends a weak shot off at full speed along the look. */
    @Test
    void fastShootBowFiresAtFullSpeed() {
        run("join Robin", "op Robin", "Robin /nameditem give windpiercer", "give Robin BOW", "tp Robin 0 64 0 90 0");
        String out = run("shoot Robin 0.2");
        // Yaw 90 faces negative X, so a full-speed shot of 3 lies wholly on x even though the bow
        // is drawn only to 0.2.
        assertTrue(out.contains(" velocity -3.000,-0.000,0.000 speed 3.00"), out);
    }
}
