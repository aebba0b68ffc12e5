package com.rallevel.rpg.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** A party's run through a floor: waves, watcher, boss, downs and revives, secrets, the clock, score and rewards. */
class DungeonRunTest extends PluginTest {

    /** Steve (op, level 60, diamond sword) and Alex in Steve's party, both Warriors; floor F1 built in game. */
    private String partyOnFloor(String... extraSetup) {
        // Level 60 and a diamond sword let Steve's attacks kill quickly. The exit at x 1 is where
        // finished members are sent.
        StringBuilder out = new StringBuilder(run("join Steve", "join Alex", "op Steve", "Steve /class warrior",
                "Alex /class warrior", "/rpg setlevel Steve 60", "give Steve DIAMOND_SWORD",
                "tp Steve 5 65 5", "Steve /dungeon set F1 entrance", "tp Steve 1 65 1", "Steve /dungeon set F1 exit",
                "tp Steve 30 65 30", "Steve /dungeon set F1 boss", "tp Steve 20 65 20", "Steve /dungeon set F1 addspawn",
                "Steve /dungeon set F1 mobtypes zombie", "Steve /dungeon set F1 bossname Grave Lord"));
        // Extra setup runs before the party forms, so added secrets and saves take effect in time.
        out.append(run(extraSetup));
        out.append(run("Steve /party invite Alex", "Alex /party accept Steve"));
        return out.toString();
    }

    /** Steve hits each of the run's mobs until none is left; returns what was printed. */
    private String killAll() {
        StringBuilder out = new StringBuilder();
        // The scan starts over after every attack, because the kill and the waves it triggers
        // change the entity list.
        for (boolean any = true; any; ) {
            any = false;
            for (Entity e : Bukkit.getWorld("world").getEntities()) {
                // Only living, valid entities tagged with the run's metadata count as run mobs.
                if (!(e instanceof LivingEntity) || !e.isValid() || !e.hasMetadata(DungeonManager.META_RUN)) continue;
                any = true;
                out.append(run("attack Steve " + e.getEntityId()));
                break;
            }
        }
        return out.toString();
    }

    /** Job 18 and issue 8: a party of two clears F1 and is paid by its grade; only the leader may enter. */
    @Test
    void partyClearsWavesWatcherAndBoss() {
        partyOnFloor();
        // Alex's attempt is refused first, but he still gets the briefing once Steve starts the
        // run.
        String out = run("Alex /dungeon enter F1", "Steve /dungeon enter F1", "Steve /dungeon score");
        assertTrue(out.contains("[Alex] SS2 » Only the party leader can start a dungeon."), out);
        assertTrue(out.contains("[Alex]   Clear 5 waves, then face Grave Lord."), out);
        assertTrue(out.contains("[Steve] SS2 » Wave 1/5 -- 6 enemies stir."), out);
        assertTrue(out.contains("[Steve] Wave 1/5   Deaths: 0"), out);
        // At the start Skill, Explore and Speed are 100 each and Bonus is 0, giving 300, grade A.
        assertTrue(out.contains("[Steve] Score: 300  Grade: A"), out);

        out = killAll();
        assertTrue(out.contains("[Alex] SS2 » Wave 5/5 -- 6 enemies stir."), out);
        assertTrue(out.indexOf("The Gravekeeper bars the Blood Door!") < out.indexOf("[Alex] SS2 » Grave Lord awakens!"), out);
        // No deaths, no secrets on the floor, well within par, 5 waves and 32 kills: 100+100+100+82 = 382, S+ pays double.
        assertTrue(out.contains("[Alex]   F1 cleared!"), out);
        assertTrue(out.contains("[Alex]   Skill 100  Explore 100  Speed 100  Bonus 82"), out);
        assertTrue(out.contains("[Alex]   Score: 382  Grade: S+"), out);
        // The base reward is 8 essence and 100 XP: S+ doubles it here, and a failed run pays a
        // quarter, 2 and 25.
        assertTrue(out.contains("[Alex]   Reward: 16 Undead Essence, 200 Catacombs XP"), out);
        // The ticks let the run close and send members out before the checks.
        out = run("Alex /essence", "tick 100", "Steve /dungeon score", "Steve /catacombs");
        assertTrue(out.contains("[Alex]   Undead: 16"), out);
        assertTrue(out.contains("[Steve] SS2 » You aren't in a dungeon."), out);
        assertTrue(out.contains("[Steve] Level: 2   XP: 140 / 202"), out);
        // Alex ends at the floor's exit, set at x 1.
        assertEquals(1.0, Bukkit.getPlayerExact("Alex").getLocation().getX());
        assertFalse(plugin.dungeons().isInRun(Bukkit.getPlayerExact("Steve").getUniqueId()));
    }

    /** A lethal hit downs a member; a teammate standing by revives them at half health, walking away resets it. */
    @Test
    void downedMemberIsRevivedByTeammateNearby() {
        partyOnFloor();
        // Steve is moved far off, so nobody stands near Alex when he goes down.
        run("Steve /dungeon enter F1", "tp Steve 50 65 50");
        UUID alex = Bukkit.getPlayerExact("Alex").getUniqueId();
        DungeonRun run = plugin.dungeons().runOf(alex);
        int mob = 0;
        // Any live mob of the run will do; this keeps the last one found.
        for (Entity e : Bukkit.getWorld("world").getEntities()) if (run.liveMobs().contains(e.getUniqueId())) mob = e.getEntityId();
        String out = "";
        while (!run.isGhost(alex)) out = run("hurt " + mob + " Alex");
        assertTrue(out.contains("[Steve] SS2 » Alex went down! Stand close to revive them."), out);
        out = run("hurt " + mob + " Alex", "tick 80", "Alex /dungeon score");
        // Hits on a downed member are cancelled and his health stays at 1.
        assertTrue(out.contains(mob + " hits Alex: cancelled, health 1.0/20.0"), out);
        // One death costs 20 Skill, 100 down to 80.
        assertTrue(out.contains("[Alex] Wave 1/5   Deaths: 1") && out.contains("Skill 80"), out);
        assertTrue(run.isGhost(alex) && run.reviveProgress(alex) == 0, "no one near, no progress");

        // Four seconds beside Alex, a step away (progress lost), then the full five seconds.
        run("tp Alex 5 65 5", "tp Steve 6 65 5", "tick 80");
        // 80 ticks is 4 seconds of the 5 needed, so progress is 0.8.
        assertEquals(0.8, run.reviveProgress(alex), 1e-9);
        // One second out of range drops the progress to zero, so 4 more seconds is still short.
        out = run("tp Steve 20 65 5", "tick 20", "tp Steve 6 65 5", "tick 80");
        assertFalse(out.contains("was revived"), out);
        out = run("tick 20");
        assertTrue(out.contains("[Steve] SS2 » Alex was revived."), out);
        assertFalse(run.isGhost(alex));
        // Half of a level 1 Warrior's 45 HP is 22.5.
        assertEquals(22.5, rpg("Alex").getCurrentHp(), 1e-9);
    }

    /** A secret counts once, for the first member to reach it. */
    @Test
    void secretIsFoundOnceByTheFirstFinder() {
        // The first secret sits one block from the entrance, and the second at the far corner, out
        // of reach.
        partyOnFloor("tp Steve 5 65 6", "Steve /dungeon set F1 addsecret", "tp Steve 40 65 40",
                "Steve /dungeon set F1 addsecret");
        // The ticks give upkeep a chance to see members standing on the near secret.
        String out = run("Steve /dungeon enter F1", "tick 40", "Steve /dungeon score");
        assertTrue(out.contains("[Steve]   Secrets hidden here: 2"), out);
        // Both members start beside it, yet the find is announced exactly once.
        assertEquals(1, out.split("\\[Steve\\] SS2 » \\w+ found a secret! \\(1/2\\)", -1).length - 1, out);
        assertTrue(out.contains("[Steve] Secrets: 1/2"), out);
        // One secret of two gives Explore 50.
        assertTrue(out.contains("Explore 50"), out);
        DungeonRun run = plugin.dungeons().runOf(Bukkit.getPlayerExact("Steve").getUniqueId());
        // A secret already found returns false; the unfound one returns true the first time.
        assertFalse(run.findSecret(0));
        assertTrue(run.findSecret(1));
    }

    /** Past the floor's time limit the run fails on the next upkeep and pays a quarter of the reward, to members still in it. */
    @Test
    void overTimeRunFailsWithPartialCredit() throws Exception {
        partyOnFloor("Steve /dungeon save");
        java.io.File file = new java.io.File(dataFolder(), "dungeons.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // A limit of 0 seconds makes the run overdue at its first upkeep.
        yml.set("floors.F1.rewards.time-limit-seconds", 0);
        yml.save(file);
        // Alex leaves before the upkeep, so he is not paid.
        String out = run("/dungeon reload", "Steve /dungeon enter F1", "Alex /dungeon leave", "tick 20");
        assertTrue(out.contains("[Steve] SS2 » Time is up."), out);
        assertTrue(out.contains("[Steve]   Dungeon failed"), out);
        assertTrue(out.contains("[Steve]   Reward: 2 Undead Essence, 25 Catacombs XP"), out);
        // A failed run gives no relic.
        assertFalse(out.contains("relic"), out);
        assertEquals(2, rpg("Steve").getEssence(Essence.UNDEAD));
        assertFalse(out.contains("[Alex]   Dungeon failed"), out);
        assertEquals(0, rpg("Alex").getEssence(Essence.UNDEAD));
    }
}
