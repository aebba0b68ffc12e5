/*
 * Drives the player and admin RPG commands through the script runner from PluginTest, where a bare
 * name starting a line types that player's command, a line with no name runs from the console, and
 * a bracketed name in the returned text marks a message sent to that player. Each test checks both
 * the printed replies and the RpgPlayer state read through rpg, so a refused command is shown to
 * leave class, level, points or inventory unchanged. State carries over between successive run
 * calls in one test, so step order matters; for example, a class must be chosen before /stats
 * shows a sheet.
 */
package com.rallevel.rpg.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;
import com.rallevel.rpg.model.RpgClass;
import com.rallevel.rpg.model.StatType;
import com.rallevel.rpg.player.RpgPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The player commands /class, /stats, /allocate, /rpgitem and the /rpg tree, typed as a player or the console would. */
class RpgCommandTest extends PluginTest {

    /** Job 1: /class lists the visible classes, picks one, reincarnates, and names an unknown class. */
    @Test
    void classListsChoosesAndReincarnates() {
        String out = run("join Steve", "Steve /class");
        assertTrue(out.contains("[Steve] Warrior - Balanced melee bruiser. Reliable swords, axes and spears."), out);
        assertTrue(out.contains("[Steve]    [STR 15 DEX 15 INT 5 VIT 15] skill: Whirlwind"), out);
        // Before any unlock, the list leaves out the secret class entirely instead of showing it
        // as locked.
        assertFalse(out.contains("Dark Wizard"), out);
        // Lowercase "warrior" and capitalised "Archer" both resolve, so class names match
        // regardless of case.
        out = run("Steve /class warrior");
        assertTrue(out.contains("[Steve] SS2 » You are now the Warrior!"), out);
        assertEquals(RpgClass.WARRIOR, rpg("Steve").getRpgClass());
        out = run("Steve /class Archer", "Steve /class");
        // A second pick by a player who already has a class gets the reincarnation wording instead
        // of the first-choice one.
        assertTrue(out.contains("[Steve] SS2 » Reincarnated as the Archer!"), out);
        assertTrue(out.contains("[Steve] Current: Archer"), out);
        out = run("Steve /class nope");
        assertTrue(out.contains("[Steve] SS2 » Unknown class 'nope'. Use /class to list them."), out);
        // The unknown name leaves the earlier Archer choice in place.
        assertEquals(RpgClass.ARCHER, rpg("Steve").getRpgClass());
    }

    /** The secret class is refused until /rpg unlock sets the flag, and ss2.class.secret allows it too. */
    @Test
    void secretClassNeedsUnlockOrPermission() {
        String out = run("join Steve", "join Alex", "Steve /class dark_wizard");
        assertTrue(out.contains("[Steve] SS2 » The Dark Wizard is a secret class. It must be unlocked."), out);
        assertFalse(rpg("Steve").hasClass());
        // After the unlock, the same listing now includes the secret class and the pick succeeds.
        out = run("/rpg unlock Steve", "Steve /class", "Steve /class dark_wizard");
        assertTrue(out.contains("[Steve] Dark Wizard - Secret class."), out);
        assertTrue(out.contains("[Steve] SS2 » You are now the Dark Wizard!"), out);
        out = run("op Alex", "Alex /class dark_wizard");
        assertTrue(out.contains("[Alex] SS2 » You are now the Dark Wizard!"), out);
        // Op supplies the permission, but the unlock flag stays false, so the permission path
        // never sets it.
        assertFalse(rpg("Alex").isDarkWizardUnlocked());
    }

    /** Job 2: /stats shows the own sheet; a name is heeded only with ss2.stats.others. */
    @Test
    void statsShowsOwnSheetAndOthersOnlyWithPermission() {
        String out = run("join Steve", "join Alex", "Alex /class ninja", "Steve /stats");
        assertTrue(out.contains("[Steve] SS2 » You have no class yet. Use /class."), out);
        // Steve has no stats permission yet, so the name Alex is ignored and Steve's own sheet is
        // printed.
        out = run("Steve /class warrior", "Steve /stats Alex");
        assertTrue(out.contains("[Steve] ==== Steve ===="), out);
        assertTrue(out.contains("[Steve] Class: Warrior  Level: 1"), out);
        // At level 1 the bar needs 25 XP, the same amount that addxp uses later to gain exactly
        // one level.
        assertTrue(out.contains("[Steve] XP: 0 / 25 (0%)"), out);
        assertTrue(out.contains("[Steve] HP: 45 / 45   SP: 10 / 10"), out);
        assertTrue(out.contains("[Steve] Skill: Whirlwind (cost 10 SP)"), out);
        // Once op, the name is honoured, and an unknown name is reported instead of falling back
        // to the own sheet.
        out = run("op Steve", "Steve /stats Alex", "Steve /stats Nobody");
        assertTrue(out.contains("[Steve] ==== Alex ====") && out.contains("[Steve] Class: Ninja  Level: 1"), out);
        assertTrue(out.contains("[Steve] SS2 » Player not found: Nobody"), out);
    }

    /** Job 3: /allocate spends points; an unknown stat, a non-number or too many points change nothing. */
    @Test
    void allocateSpendsPointsAndRejectsBadInput() {
        // Raising the level from 1 to 2 grants 4 points, which is the total shown in the refusal
        // below.
        run("join Steve", "Steve /class warrior", "/rpg setlevel Steve 2");
        RpgPlayer rp = rpg("Steve");
        String out = run("Steve /allocate foo", "Steve /allocate str x", "Steve /allocate str 5");
        assertTrue(out.contains("[Steve] SS2 » Unknown stat 'foo'. Use str, dex, int or vit."), out);
        assertTrue(out.contains("[Steve] SS2 » Amount must be a number."), out);
        assertTrue(out.contains("[Steve] SS2 » Not enough points. You have 4."), out);
        // None of the three bad calls touched the base of 15 or the 4 points.
        assertEquals(15, rp.getBase(StatType.STRENGTH));
        assertEquals(4, rp.getStatPoints());
        out = run("Steve /allocate str 3");
        // 15 + 3 = 18 Strength, and 4 - 3 = 1 point left.
        assertTrue(out.contains("[Steve] SS2 » Allocated 3 to Strength (now 18). Points left: 1"), out);
        assertEquals(18, rp.getBase(StatType.STRENGTH));
        // setlevel gives back what the level entitles to, minus the points already spent.
        run("/rpg setlevel Steve 3");
        // Level 3 entitles to 8 points (4 per level above 1), so 8 minus the 3 spent leaves 5.
        assertEquals(5, rp.getStatPoints());
    }

    /** Job 7: /rpg help lists admin lines only with their nodes; /rpg reset wipes only with "confirm". */
    @Test
    void helpFilteredByPermissionAndResetNeedsConfirm() {
        String out = run("join Steve", "Steve /class warrior", "Steve /rpg");
        assertTrue(out.contains("[Steve] /rpg reset [confirm] - wipe your character"), out);
        // A player without admin nodes sees the reset line but neither the admin header nor the
        // reload line.
        assertFalse(out.contains("--- admin ---") || out.contains("/rpg reload"), out);
        // The console holds every node, so its help includes the admin section.
        out = run("/rpg help");
        assertTrue(out.contains("--- admin ---") && out.contains("/rpg setlevel <player> <level>"), out);
        out = run("Steve /rpg reset");
        assertTrue(out.contains("[Steve] SS2 » This wipes your class, level and stats. Type /rpg reset confirm to proceed."), out);
        // Without the confirm word, the class survives.
        assertTrue(rpg("Steve").hasClass());
        // Upper-case CONFIRM is accepted, so the confirm word is matched regardless of case.
        out = run("Steve /rpg reset CONFIRM");
        assertTrue(out.contains("[Steve] SS2 » Your character has been reset. Choose a class with /class."), out);
        assertFalse(rpg("Steve").hasClass());
    }

    /** Job 8: addxp levels up (with the ✦ line), setlevel, givesoul and unlock; a bad level or a player without the node changes nothing. */
    @Test
    void adminToolsChangeProgression() {
        run("join Steve", "Steve /class warrior");
        RpgPlayer rp = rpg("Steve");
        String out = run("/rpg addxp Steve 25");
        assertTrue(out.contains("[Steve] \u2726 Level Up! You are now level 2"), out);
        // This line has no player tag, because the summary goes to the console that issued addxp.
        assertTrue(out.contains("SS2 » Gave 25 XP to Steve (+1 levels)."), out);
        out = run("/rpg setlevel Steve 5", "/rpg givesoul Steve", "/rpg unlock Steve");
        assertTrue(out.contains("[Steve] SS2 » An admin set your level to 5."), out);
        assertTrue(out.contains("[Steve] SS2 » Your Soul is fully charged! Use /soul."), out);
        assertTrue(out.contains("SS2 » Unlocked the secret class for Steve."), out);
        assertEquals(5, rp.getLevel());
        // Level 5 is 4 levels above 1, at 4 points each, which gives 16 with nothing spent.
        assertEquals(16, rp.getStatPoints());
        assertEquals(100, rp.getSoulCharge());
        assertTrue(rp.isDarkWizardUnlocked());
        // The console's non-numeric level and Steve's call without the node are both refused, so
        // the level stays 5.
        out = run("/rpg setlevel Steve abc", "Steve /rpg setlevel Steve 9");
        assertTrue(out.contains("SS2 » Level must be a number."), out);
        assertTrue(out.contains("[Steve] SS2 » You don't have permission to do that."), out);
        assertEquals(5, rp.getLevel());
    }

    /** Job 9: /rpgitem gives affixed gear of the asked rarity and slot; unknown names and a player without the node get nothing. */
    @Test
    void rpgItemGivesGearAndRejectsUnknownRarityOrSlot() {
        String out = run("join Steve", "join Alex", "op Steve", "Steve /rpgitem rare helmet", "inv Steve");
        assertTrue(out.contains("[Steve] SS2 » Generated a Rare item."), out);
        // The inventory dump prints the item name and lore on one line, with parts separated by "
        // | ".
        String slot = out.lines().filter(l -> l.startsWith("  slot 0: IRON_HELMET x1 ")).findFirst().orElse("");
        assertTrue(slot.contains(" Helm ") && slot.contains(" | Helmet  Rare | "), out);
        // Splitting on "| + " with limit -1 keeps trailing empty parts, so the part count minus
        // one equals the number of affix lines.
        int affixes = slot.split("\\| \\+ ", -1).length - 1;
        assertTrue(affixes >= 3 && affixes <= 4, slot);
        // Only Steve was made op, so Alex lacks the node.
        out = run("Steve /rpgitem mythic", "Steve /rpgitem rare cape", "Alex /rpgitem rare", "inv Steve", "inv Alex");
        assertTrue(out.contains("[Steve] SS2 » Unknown rarity 'mythic'."), out);
        assertTrue(out.contains("[Steve] SS2 » Unknown slot 'cape'."), out);
        assertTrue(out.contains("[Alex] SS2 » You don't have permission to do that."), out);
        assertFalse(out.contains("slot 1:"), out);
        // A single slot line across both inventories proves that the three refused calls gave
        // nothing.
        assertEquals(1, out.lines().filter(l -> l.startsWith("  slot ")).count(), out);
    }

    /** Job 25 and issue 13: /rpg reload picks up edits of config.yml (fields and skill keys) and scoreboard.yml. */
    @Test
    void reloadPicksUpEditedSettings() throws IOException {
        run("join Steve", "Steve /class warrior");
        // The file is replaced with a few keys only: a level cap of 10, a new prefix, and a
        // Warrior skill cost of 7.
        Files.writeString(new File(dataFolder(), "config.yml").toPath(), "update-checker:\n  enabled: false\n"
                + "leveling:\n  max-level: 10\nmessages:\n  prefix: '&a[RPG] '\nskills:\n  warrior:\n    cost: 7\n");
        // The sidebar is cut down to one line that shows the level.
        Files.writeString(new File(dataFolder(), "scoreboard.yml").toPath(), "lines:\n  - '&7Lv {level}'\n");
        // setlevel 50 runs after the reload, so the new cap of 10 clamps it, and tick 20 lets the
        // sidebar redraw before look.
        String out = run("/rpg reload", "/rpg setlevel Steve 50", "Steve /stats", "tick 20", "look Steve");
        // The reply already carries the new [RPG] prefix, so the prefix is read again during the
        // reload.
        assertTrue(out.contains("[RPG] Configuration reloaded."), out);
        assertTrue(out.contains("[RPG] Set Steve to level 10."), out);
        assertEquals(10, rpg("Steve").getLevel());
        assertTrue(out.contains("[Steve] Skill: Whirlwind (cost 7 SP)"), out);
        // The bracketed suffix after "Lv 10" is the line's sidebar score, as look prints it.
        assertTrue(out.contains("  Lv 10 ["), out);
    }
}
