/*
 * Sets up dungeon floors with the in-game /dungeon set commands, which take location properties
 * from the builder's current position, and checks the chat replies together with what
 * plugin.dungeons() holds. One test saves with /dungeon save, reads dungeons.yml straight from the
 * data folder, and then reloads, so save must come before the file is read. The others cover setup
 * refusals, what a floor lacks before it becomes playable, and the list, role, essence and
 * catacombs views.
 */
package com.rallevel.rpg.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** /dungeon list|info|role, /essence, /catacombs, and building floors with /dungeon set|save|reload. */
class DungeonCommandTest extends PluginTest {

    /** Job 19: a floor built in game is written to dungeons.yml and read back by /dungeon reload. */
    @Test
    void floorBuiltInGameIsSavedAndReloaded() {
        // The corners at 0,0 and 40,40 bound the region; entrance and exit share 5,5; the boss
        // spawn and the first mob spawn sit at 30,30; and the blank entry in "zombie, ,skeleton"
        // is dropped.
        String out = run("join Steve", "op Steve", "tp Steve 0 65 0", "Steve /dungeon set F1 corner1",
                "tp Steve 40 65 40", "Steve /dungeon set F1 corner2", "tp Steve 5 65 5", "Steve /dungeon set F1 entrance",
                "Steve /dungeon set F1 exit", "tp Steve 30 65 30", "Steve /dungeon set F1 boss",
                "Steve /dungeon set F1 addspawn", "Steve /dungeon set F1 moblevel 15",
                "Steve /dungeon set F1 mobtypes zombie, ,skeleton", "Steve /dungeon set F1 bossname Grave Lord",
                "Steve /dungeon save");
        assertTrue(out.contains("[Steve] SS2 » Monster types: [ZOMBIE, SKELETON]"), out);
        assertTrue(out.contains("[Steve] SS2 » Boss name set."), out);
        assertTrue(out.contains("[Steve] SS2 » Dungeon floors saved."), out);
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new File(dataFolder(), "dungeons.yml"));
        // The null default makes a missing boss name fail the equality check instead of matching
        // an empty string.
        assertEquals("Grave Lord", yml.getString("floors.F1.boss.name", null));
        assertEquals(15, yml.getInt("floors.F1.mobs.level"));
        // p0 is the key of the first added spawn, and its x comes from the tp to 30.
        assertEquals(30.0, yml.getDouble("floors.F1.mob-spawns.p0.x", 0));
        assertEquals(40.0, yml.getDouble("floors.F1.region.x2", 0));

        // The lowercase "f1" still finds floor F1.
        out = run("/dungeon reload", "Steve /dungeon info f1");
        assertTrue(out.contains("Dungeon floors reloaded."), out);
        assertTrue(out.contains("[Steve] Boss: Grave Lord (level 20)"), out);
        assertTrue(out.contains("[Steve] Waves: 5 x 6 monsters at level 15"), out);
        DungeonFloor f = plugin.dungeons().floor("F1");
        // x 40.4 lies past corner2's 40.0 yet counts as inside, so the region covers the whole
        // corner block.
        assertTrue(f.isPlayable() && f.contains(new org.bukkit.Location(f.entrance().getWorld(), 40.4, 65, 0)));
    }

    /** A floor is unplayable until entrance, exit and a mob type are set; moblevel takes numbers only; builders only. */
    @Test
    void setupMistakesAndPlayability() {
        // Alex is not op and is refused, so the exit set is never applied, which is why exit is
        // still listed as missing below.
        String out = run("join Steve", "join Alex", "op Steve", "Alex /class warrior", "Alex /dungeon set F2 exit",
                "Steve /dungeon set F2 moblevel abc", "Steve /dungeon set F2 colour red", "Steve /dungeon info F2",
                "Alex /dungeon enter F2");
        assertTrue(out.contains("[Alex] SS2 » You don't have permission to do that."), out);
        assertTrue(out.contains("[Steve] SS2 » That isn't a number."), out);
        assertTrue(out.contains("[Steve] SS2 » Unknown property 'colour'."), out);
        assertTrue(out.contains("[Steve] Incomplete setup: entrance exit boss-spawn mob-types mob-spawns"), out);
        assertTrue(out.contains("[Alex] SS2 » That floor isn't finished being set up (missing: entrance exit boss-spawn mob-types mob-spawns)."), out);
        // The rejected "abc" leaves the default mob level of 10.
        assertEquals(10, plugin.dungeons().floor("F2").mobLevel());

        // These three settings are enough for play, even though boss-spawn and mob-spawns appear
        // in the missing list above and stay unset.
        out = run("Steve /dungeon set F2 entrance", "Steve /dungeon set F2 exit", "Steve /dungeon set F2 mobtypes zombie",
                "Steve /dungeon list");
        // An unnamed floor shows its id as its name, so "F2" appears twice, followed by the
        // default level and catacombs requirements.
        assertTrue(out.contains("[Steve] F2 F2 - [lvl 1+, cata 0+]"), out);
        assertTrue(plugin.dungeons().floor("F2").isPlayable());
    }

    /** Job 17: floors listed with their state, a role picked for the next run, progression shown; unknown floor and role. */
    @Test
    void listInfoRoleEssenceCatacombs() {
        // The first list runs before any floor exists, and setting a name on F1 is enough to
        // create it.
        String out = run("join Steve", "op Steve", "Steve /dungeon list", "Steve /dungeon set F1 name Bone Crypt",
                "Steve /dungeon list", "Steve /dungeon info F9", "Steve /dungeon enter F9",
                "Steve /dungeon role", "Steve /dungeon role wizard", "Steve /dungeon role tank");
        assertTrue(out.contains("[Steve] SS2 » No floors are defined yet."), out);
        assertTrue(out.contains("[Steve] F1 Bone Crypt (setup incomplete) [lvl 1+, cata 0+]"), out);
        assertTrue(out.contains("[Steve] SS2 » No such floor."), out);
        assertTrue(out.contains("[Steve] SS2 » No such floor. See /dungeon list."), out);
        // With no argument, role lists each role with the player's level in it.
        assertTrue(out.contains("[Steve] Healer (lvl 0) - Passively mends the party and revives the fallen far faster."), out);
        assertTrue(out.contains("[Steve] SS2 » Unknown role."), out);
        assertTrue(out.contains("[Steve] SS2 » Role set to Tank for your next run."), out);

        out = run("Steve /essence", "Steve /catacombs");
        assertTrue(out.contains("[Steve] None yet. Clear a dungeon floor to earn some."), out);
        assertTrue(out.contains("[Steve]   Tank level 0"), out);
        // Essence and catacombs level are set straight on the RpgPlayer, without running a floor.
        rpg("Steve").addEssence(Essence.UNDEAD, 12);
        rpg("Steve").setCatacombsLevel(3);
        out = run("Steve /essence", "Steve /catacombs");
        assertTrue(out.contains("[Steve]   Undead: 12"), out);
        // Only the start of the XP line is checked, so the XP needed for level 4 is not pinned
        // here.
        assertTrue(out.contains("[Steve] Level: 3   XP: 0 / "), out);
    }
}
