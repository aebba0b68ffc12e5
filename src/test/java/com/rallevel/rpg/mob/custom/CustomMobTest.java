/*
 * Drives /custommob from the console and checks its replies, the stored definitions and how a
 * spawned custom mob fights and dies. settings() turns off dodge, defence and crit so the damage
 * numbers are exact. restart() stops the server and starts a new one on the same folder, then
 * fetches the plugin field again from the new server, so the assertions after it see only what was
 * saved. The tests cover creating, editing, listing, spawning and deleting, rejected edits and
 * their persistence, and the health, damage, XP and drop overrides in a fight.
 */
package com.rallevel.rpg.mob.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;
import com.rallevel.rpg.RalleVelRPG;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.server.Console;

/** /custommob (job 13) and what a custom mob overrides when it fights and dies (job 14). */
class CustomMobTest extends PluginTest {

    /** Pins the fight: no dodge, defence or crit, and no level-up to hide the XP granted. */
    @Override
    protected String settings() {
        return "dodge:\n  cap: 0\ndefense:\n  per-vitality: 0\ncrit:\n  cap: 0\nleveling:\n  xp-base: 100000\n";
    }

    /** Stops the server and starts a new one in the same folder, as an owner restarting it. */
    private void restart() {
        console.stop();
        console = Console.startWithClasspathPlugin(dir);
        plugin = (RalleVelRPG) Bukkit.getPluginManager().getPlugin("RalleVelRPG");
    }

    @Test
    void customMobCommandsAndTheUnknownId() {
        // Lines with no player prefix run from the console. Ids are lowercased, so creating ghoul
        // after Ghoul is refused as a duplicate. Spawn uses Steve's position and a count of 2.
        String out = run("join Steve", "op Steve",
                "/custommob create Ghoul",
                "/custommob create ghoul",
                "/custommob edit ghoul name &cGhoul King",
                "/custommob edit ghoul equip weapon iron_sword",
                "/custommob edit ghoul effect add speed:1",
                "/custommob list",
                "/custommob info ghoul",
                "Steve /custommob spawn ghoul 2",
                "entities");
        assertTrue(out.contains("Created ghoul"), out);
        assertTrue(out.contains("That id already exists."), out);
        // A new definition defaults to ZOMBIE, level 10, NORMAL tier.
        assertTrue(out.contains("ghoul - Ghoul King [ZOMBIE lvl 10 NORMAL]"), out);
        assertTrue(out.contains("Equipment: weapon=IRON_SWORD"), out);
        assertTrue(out.contains("Spawned 2 x Ghoul King"), out);
        // Steve is entity 1, so the two ghouls are entities 2 and 3.
        assertTrue(out.contains("3 ZOMBIE \"Ghoul King\""), out);
        LivingEntity mob = (LivingEntity) Bukkit.getWorld("world").getEntityById(2);
        // definitionIdOf maps a spawned entity back to the id of its definition.
        assertEquals("ghoul", plugin.customMobs().definitionIdOf(mob));
        assertEquals(Material.IRON_SWORD, mob.getEquipment().getItemInHand().getType());
        assertTrue(mob.getActivePotionEffects().stream().anyMatch(e -> e.getType() == PotionEffectType.getByName("SPEED")));

        String unknown = run("/custommob info nope", "/custommob edit nope level 3",
                "Steve /custommob spawn nope", "/custommob delete nope");
        // Four different subcommands each print the same unknown-id message, and the split with
        // limit -1 counts every one.
        assertEquals(4, unknown.split("No such custom mob\\.", -1).length - 1, unknown);

        // delete also accepts the id in upper case.
        String deleted = run("/custommob delete GHOUL", "/custommob list");
        assertTrue(deleted.contains("Deleted ghoul"), deleted);
        assertTrue(deleted.contains("No custom mobs defined."), deleted);
    }

    @Test
    void editsSurviveRestartAndRejectedEditsAreNotSaved() {
        run("/custommob create Brute",
                "/custommob edit brute type skeleton",
                "/custommob edit brute level 25",
                "/custommob edit brute element ice",
                "/custommob edit brute tier elite",
                "/custommob edit brute health 80",
                "/custommob edit brute lootchance 1.5",
                "/custommob edit brute drop add bone:2:0.5",
                "/custommob edit brute equip helmet iron_helmet",
                "/custommob edit brute namevisible false");
        // Each rejected edit reports its own cause: a level that is not a number, an unknown tier,
        // an element outside the known set and a field name that does not exist.
        String bad = run("/custommob edit brute level ten",
                "/custommob edit brute tier godlike",
                "/custommob edit brute element plasma",
                "/custommob edit brute colour red");
        assertTrue(bad.contains("That value needs to be a number."), bad);
        assertTrue(bad.contains("Unknown tier."), bad);
        assertTrue(bad.contains("Invalid value for that field."), bad);
        assertTrue(bad.contains("Unknown field 'colour'"), bad);

        // After the restart only saved data remains, so the values below show that the accepted
        // edits were written and the rejected ones were not.
        restart();
        String info = run("/custommob info brute");
        assertTrue(info.contains("Type: SKELETON   Level: 25"), info);
        assertTrue(info.contains("Element: Ice   Tier: ELITE"), info);
        // Damage stays derived because no damage override was set.
        assertTrue(info.contains("Health: 80.0   Damage: derived"), info);
        // The lootchance of 1.5 comes back as 1.0, so the value is held at no more than 1.
        assertTrue(info.contains("Loot chance: 1.0"), info);
        assertTrue(info.contains("Equipment: helmet=IRON_HELMET"), info);
        assertTrue(info.contains("Drops: [BONE:2:0.5]"), info);
        // Name visibility is not shown by info, so it is read from the stored definition.
        assertFalse(plugin.customMobs().get("brute").nameVisible());
    }

    /** Job 14: the health, damage, XP and drop table set on the definition are what the fight uses. */
    @Test
    void overridesApplyWhenTheMobFightsAndDies() {
        run("join Steve", "op Steve", "Steve /class warrior", "give Steve DIAMOND_SWORD",
                "/custommob create Ghoul",
                "/custommob edit ghoul health 30",
                "/custommob edit ghoul damage 7",
                "/custommob edit ghoul xp 500",
                "/custommob edit ghoul drop add DIAMOND:2:1",
                "Steve /custommob spawn ghoul");
        // "hurt 2 Steve" makes entity 2, the ghoul, hit Steve once.
        String fight = run("entities", "hurt 2 Steve");
        // The health override replaces the level-scaled maximum, so the ghoul shows 30/30.
        assertTrue(fight.contains("2 ZOMBIE \"Ghoul\" 30.0/30.0"), fight);
        // A Warrior's 45 HP less the flat 7 of the override, not the level-scaled hit.
        assertEquals(38, rpg("Steve").getCurrentHp(), 1e-9);

        // Two attacks kill the 30 HP ghoul. The DIAMOND:2:1 entry, a count of 2 at chance 1, then
        // shows up as two diamonds on the ground.
        String death = run("attack Steve 2", "attack Steve 2", "entities");
        assertTrue(death.contains("Ghoul (2) died"), death);
        assertTrue(death.contains("ITEM DIAMOND x2"), death);
        // Exactly the override's 500 XP, not a reward derived from the level.
        assertEquals(500, rpg("Steve").getXp());
    }
}
