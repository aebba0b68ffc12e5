/*
 * Checks when the YAML file for each player under playerdata/ is written and read back: on quit,
 * on the autosave timer and on server stop, with join loading the saved class and pools again. The
 * stop test also checks that region and dungeon mobs are removed and that the database reports
 * unavailable. dataFile() builds the path from the player's UUID, so the name must still resolve
 * through Bukkit when it is called.
 */
package com.rallevel.rpg.player;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** playerdata/&lt;uuid&gt;.yml: written on quit, autosave and stop, read on join; the shutdown around it. */
class PlayerDataTest extends PluginTest {

    private File dataFile(String name) {
        return new File(dataFolder(), "playerdata/" + Bukkit.getPlayerExact(name).getUniqueId() + ".yml");
    }

    @Test
    void quitSavesAtOnceAndJoinLoads() throws IOException {
        // Steve's /skill drains his SP to 0. Alex only gets an unlock and never picks a class.
        run("join Steve", "Steve /class warrior", "Steve /skill", "join Alex", "/rpg unlock Alex");
        File steve = dataFile("Steve"), alex = dataFile("Alex");
        // No file exists until one of the save triggers runs.
        assertFalse(steve.exists());
        run("quit Steve", "quit Alex");
        String yml = Files.readString(steve.toPath());
        assertTrue(yml.contains("class: WARRIOR") && yml.contains("currentSp: 0.0"), yml);
        assertTrue(alex.exists());
        String stats = run("join Steve", "Steve /stats");
        // HP is back at 45 but SP stays at 0, so the saved currentSp is restored and not refilled
        // on join.
        assertTrue(stats.contains("[Steve] Class: Warrior  Level: 1") && stats.contains("[Steve] HP: 45 / 45   SP: 0 / 10"), stats);
        // The unlock of a classless player is kept too.
        assertTrue(run("join Alex", "Alex /class dark_wizard").contains("[Alex] SS2 » You are now the Dark Wizard!"));
    }

    @Test
    void autosaveWritesEveryOnlinePlayerEveryFiveMinutes() {
        // 5900 ticks is just short of five minutes at 20 ticks a second; the next 100 ticks reach
        // 6000 and trigger the save.
        run("join Steve", "Steve /class warrior", "tick 5900");
        assertFalse(dataFile("Steve").exists());
        run("tick 100");
        assertTrue(dataFile("Steve").exists());
    }

    @Test
    void stopRemovesRegionAndDungeonMobsAndSavesData() throws IOException {
        // Builds a spawn region that spawns zed mobs within 60 ticks and a dungeon filled with
        // zombies, so the stop has mobs of both kinds to remove.
        run("join Steve", "op Steve", "Steve /class warrior", "/custommob create zed",
                "tp Steve -5 64 -5", "Steve /spawnregion create r1", "Steve /spawnregion set r1 corner1",
                "tp Steve 5 65 5", "Steve /spawnregion set r1 corner2", "Steve /spawnregion set r1 addmob zed", "tick 60",
                "tp Steve 100 64 100", "Steve /dungeon set f1 entrance", "Steve /dungeon set f1 exit",
                "Steve /dungeon set f1 mobtypes ZOMBIE", "Steve /dungeon enter f1");
        String before = run("entities");
        assertTrue(before.contains("\"zed\"") && before.contains("\"[Lv10] "), before);
        File steve = dataFile("Steve");
        console.stop();
        // After the stop no zombie is left in the world and Steve's file holds his class.
        assertFalse(run("entities").contains("ZOMBIE"));
        assertTrue(Files.readString(steve.toPath()).contains("class: WARRIOR"));
        assertFalse(plugin.database().isAvailable());
    }
}
