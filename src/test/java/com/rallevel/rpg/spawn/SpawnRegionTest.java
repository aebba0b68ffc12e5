/*
 * Checks the /spawnregion commands and their output, that regions survive a server restart, and
 * that the spawn engine keeps to its time window, player range, max-alive cap and TPS gate. Each
 * test builds the region "crypt" through buildRegion and then drives the console with tick, time
 * and tp commands. zombies() counts what the engine spawned.
 */
package com.rallevel.rpg.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;
import com.rallevel.rpg.RalleVelRPG;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import standin.server.Console;

/** /spawnregion (job 15) and the spawn engine with its gates and TPS monitor (job 16). */
class SpawnRegionTest extends PluginTest {

    /**
     * Starts a fresh server on the same folder, so anything the test then reads must have come
     * back from storage. The plugin field is fetched again because the old instance belongs to the
     * stopped server.
     */
    private void restart() {
        console.stop();
        console = Console.startWithClasspathPlugin(dir);
        plugin = (RalleVelRPG) Bukkit.getPluginManager().getPlugin("RalleVelRPG");
    }

    /** Steve marks the box 10..20 x 10..20 of region "crypt", which spawns the custom mob "ghoul". */
    private String buildRegion(String... more) {
        // "addmob zombo" is refused because only ghoul exists as a custom mob. The two corners
        // come from Steve's position after each tp, which gives the box 10..20 by 64..66 by
        // 10..20.
        String out = run("join Steve", "op Steve", "/custommob create ghoul",
                "/spawnregion create Crypt",
                "/spawnregion set crypt addmob zombo",
                "/spawnregion set crypt addmob ghoul 3",
                "tp Steve 10 64 10", "Steve /spawnregion set crypt corner1",
                "tp Steve 20 66 20", "Steve /spawnregion set crypt corner2");
        // The caller's extra commands are appended, so one transcript holds both the setup replies
        // and theirs.
        return out + run(more);
    }

    /**
     * Counts entity lines with the ZOMBIE type; the tests count ghoul spawns through this.
     */
    private long zombies() {
        return run("entities").lines().filter(l -> l.contains(" ZOMBIE ")).count();
    }

    @Test
    void regionCommandsAndStorage() {
        // "soon" fails the number check, and "maxalive" with no value gives the usage line. Bog is
        // created with no mobs and no corners, so it lists as incomplete, while crypt shows the
        // default 30 s interval.
        String out = buildRegion("/spawnregion set crypt maxalive 5",
                "/spawnregion set crypt time 13000 23000",
                "/spawnregion set crypt interval soon",
                "/spawnregion set crypt maxalive",
                "/spawnregion create Bog",
                "/spawnregion list");
        assertTrue(out.contains("No custom mob with that id."), out);
        assertTrue(out.contains("That value needs to be a number."), out);
        assertTrue(out.contains("Usage: /spawnregion set <id> <property> [value]"), out);
        assertTrue(out.contains("crypt - [world, every 30s, max 5, 13000-23000]"), out);
        assertTrue(out.contains("bog (setup incomplete)"), out);

        // After the restart, deleting bog first makes the following "set bog" answer "No such
        // region."
        restart();
        String info = run("/spawnregion info crypt", "/spawnregion delete bog",
                "/spawnregion set bog interval 5", "/spawnregion list");
        // The refused addmob left nothing in the table.
        assertTrue(info.contains("Mobs: [ghoul:3]"), info);
        assertTrue(info.contains("Max alive: 5"), info);
        assertTrue(info.contains("Time: 13000-23000"), info);
        assertTrue(info.contains("Deleted region bog"), info);
        assertTrue(info.contains("No such region."), info);
        assertTrue(info.contains("crypt - [world"), info);

        // A second restart shows that the deletion itself was stored.
        restart();
        assertFalse(run("/spawnregion list").contains("bog"));
    }

    @Test
    void engineSpawnsNearPlayersWithinTheTimeWindowUpToMaxAlive() {
        // The window is 0..12000, and world time 13000 lies outside it.
        buildRegion("/spawnregion set crypt maxalive 2", "/spawnregion set crypt time 0 12000",
                "time 13000", "tick 40");
        assertEquals(0, zombies(), "outside the time window");
        // At x=z=200 Steve is about 180 blocks from the box, far beyond the 48-block range.
        run("time 1000", "tp Steve 200 64 200", "tick 20");
        assertEquals(0, zombies(), "no player within 48 blocks of the box");
        // At x=50 Steve is 30 blocks from the box edge at x=20, so spawning starts.
        run("tp Steve 50 64 20", "tick 20");
        assertEquals(2, zombies(), "a batch of 3 held to max alive 2");
        // Entity ids count from 1 per server, and the lookup expects id 2 to be a mob tagged with
        // its region.
        assertEquals("crypt", plugin.spawns().regionIdOf(Bukkit.getWorld("world").getEntityById(2)));
    }

    @Test
    void aLaggingServerSpawnsNothingUntilItRecovers() throws InterruptedException {
        buildRegion();
        // Ticks 60 ms apart: about 16.7 TPS over the monitor's window, under the 17 of spawner.min-tps.
        for (int i = 0; i < 40; i++) {
            run("tick");
            Thread.sleep(60);
        }
        assertEquals(0, zombies());
        // Ticks run with no sleep, so measured TPS rises past 17 and the full batch of 3 appears.
        run("tick 20");
        assertEquals(3, zombies());
    }
}
