/*
 * Drives /nameditem through the console's run helper, which feeds lines such as "join", "op" and
 * "Player /command" to a running server and returns the text it printed, then checks that text.
 * One test follows list, info and give into /stats, where a sword adds to STR only while it is the
 * selected slot and a worn plate adds to VIT with an empty hand. The other checks that an unknown
 * id is refused and that reload reads an items.yml appended on disk.
 */
package com.rallevel.rpg.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

/** /nameditem list, info, give and reload, typed as a player would. */
class NamedItemTest extends PluginTest {

    /** Job 21, issue 10: the shipped items are listed and shown; the given sword's lore counts in /stats while held, worn armour's always. */
    @Test
    void listInfoGiveAndStatsWhileHeld() {
        String out = run("join Steve", "op Steve", "Steve /class warrior", "Steve /nameditem list", "Steve /nameditem info stormbreaker");
        assertTrue(out.contains("[Steve] stormbreaker - Stormbreaker (WEAPON) [BOSS+, 5.0%]"), out);
        assertTrue(out.contains("[Steve] windpiercer - Windpiercer (WEAPON) [admin-only]"), out);
        assertTrue(out.contains("[Steve] warden-plate - Warden's Plate (CHESTPLATE) [CHAMPION+, 4.0%]"), out);
        // Info prints each affix on its own indented line, so the joined string checks their order
        // as well as their text.
        assertTrue(out.contains("[Steve]   + 10 Strength\n[Steve]   + 12 Thunder Damage\n[Steve]   + 5% Critical Chance"), out);
        assertTrue(out.contains("[Steve] Drops from: BOSS+ kills, 5.0% chance each"), out);

        out = run("Steve /nameditem give stormbreaker", "inv Steve", "Steve /stats");
        assertTrue(out.contains("[Steve] SS2 » Gave Stormbreaker to Steve"), out);
        // The inventory dump joins lore lines with " | ", so the empty segments are blank lore
        // lines between the flavour text, the affixes and the ability hint.
        assertTrue(out.contains("slot 0: DIAMOND_SWORD x1 \"Stormbreaker\" | It hums before it strikes. |  | + 10 Strength | + 12 Thunder Damage"
                + " | + 5% Critical Chance |  | Sword Charge - Right-click to charge"), out);
        // Held in slot 0, the sword's +10 Strength lifts the Warrior's base 15 to 25, shown as
        // base+bonus.
        assertTrue(out.contains("[Steve] STR 25 (15+10)   DEX 15"), out);
        out = run("hold Steve 1", "Steve /stats");
        // With slot 1 selected the sword is no longer held, so STR falls back to 15 with no
        // breakdown.
        assertTrue(out.contains("[Steve] STR 15   DEX 15"), out);
        // Issue 18: armour right-clicked from the hand is worn and counts with an empty hand.
        out = run("Steve /nameditem give warden-plate", "use Steve", "hold Steve 2", "Steve /stats", "inv Steve");
        assertTrue(out.contains("Steve wears IRON_CHESTPLATE x1 \"Warden's Plate\""), out);
        assertTrue(out.contains("  chestplate: IRON_CHESTPLATE x1 \"Warden's Plate\""), out);
        assertTrue(out.contains("VIT 23 (15+8)"), out);
    }

    /** An unknown id is refused by info and give; reload picks up an edited items.yml. */
    @Test
    void unknownIdAndReload() throws IOException {
        String out = run("join Steve", "op Steve", "Steve /nameditem give nope", "Steve /nameditem info nope");
        // A split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of times the message appears: once for give and once for info.
        assertEquals(2, out.split("No such named item. See /nameditem list.", -1).length - 1, out);
        // The dump ending on its held-slot line shows the refused give placed no item.
        assertTrue(run("inv Steve").endsWith("holding slot 0\n"));

        Files.writeString(new File(dataFolder(), "items.yml").toPath(),
                "\n  twig:\n    material: [STICK]\n    affixes:\n      intelligence: 3\n", StandardOpenOption.APPEND);
        out = run("Steve /nameditem reload", "Steve /nameditem list");
        // The count of 4 is the three shipped items listed above plus twig.
        assertTrue(out.contains("[Steve] SS2 » Reloaded 4 named item(s) from items.yml."), out);
        // With no display name and no drop section, twig is listed under its id as its name, as a
        // WEAPON, and as admin-only.
        assertTrue(out.contains("[Steve] twig - twig (WEAPON) [admin-only]"), out);
        assertFalse(run("Steve /nameditem info twig").contains("No such"));
    }
}
