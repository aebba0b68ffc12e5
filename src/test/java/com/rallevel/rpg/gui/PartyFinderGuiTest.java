package com.rallevel.rpg.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** The party finder window behind /party finder and /dungeon finder. */
class PartyFinderGuiTest extends PluginTest {

    /** Job 20 and issues 9, 19: Steve posts a listing for F1 (F2 offers none) through the window, Carol joins from it, Alex can't. */
    @Test
    void leaderPostsListingAndPlayerJoinsThroughWindow() {
        // F1 gets entrance, exit and a mob type, so it is playable. F2 only gets a name, so it
        // stays incomplete.
        String out = run("join Steve", "join Alex", "join Carol", "op Steve", "Steve /dungeon set F1 entrance",
                "Steve /dungeon set F1 exit", "Steve /dungeon set F1 mobtypes zombie", "Steve /dungeon set F2 name Empty",
                "Steve /party invite Alex", "Alex /party accept Steve", "Steve /party finder", "inv Steve");
        assertTrue(out.contains("Steve sees \"Party Finder - All floors\" (54 slots)"), out);
        // The all-floors view has no control for posting a listing.
        assertFalse(out.contains("slot 51"), out);

        // Slot 49 cycles the floor filter and the click itself is cancelled. On F1, slot 51 posts
        // the listing.
        out = run("click Steve 49", "inv Steve", "click Steve 51", "inv Steve");
        assertTrue(out.contains("Steve clicks slot 49: cancelled"), out);
        assertTrue(out.contains("slot 51: EMERALD x1 \"List your party for F1\""), out);
        assertTrue(out.contains("[Steve] SS2 » Your party is listed for F1."), out);
        assertTrue(out.contains("slot 0: PLAYER_HEAD x1 \"Steve's party\" | Floor: F1 | Members: 2/5 | Listed 0s ago | Click to join"), out);
        assertTrue(out.contains("slot 51: BARRIER x1 \"Take down your listing\""), out);
        // F2's setup is incomplete, so the finder would drop a listing for it: no post control there.
        out = run("click Steve 49", "inv Steve", "click Steve 49");
        assertTrue(out.contains("Steve sees \"Party Finder - Empty\""), out);
        assertFalse(out.contains("slot 51"), out);

        // Carol sees it under all floors but not under F2; the filter wraps back to all floors.
        out = run("Carol /dungeon finder", "inv Carol", "click Carol 49", "click Carol 49", "inv Carol", "click Carol 49",
                "inv Carol", "click Carol 51");
        // On F2 nothing is listed, so slot 49 is the first item printed.
        assertTrue(out.contains("Carol sees \"Party Finder - Empty\" (54 slots)\n  slot 49"), out);
        assertTrue(out.contains("Carol sees \"Party Finder - All floors\" (54 slots)\n  slot 0: PLAYER_HEAD"), out);
        // Joining from the window closes it, leaving Carol's plain inventory.
        out = run("click Carol 0", "Steve /party", "inv Carol");
        assertTrue(out.contains("[Alex] SS2 » Carol joined the party."), out);
        assertTrue(out.contains("[Steve] Party (3/5)") && out.contains("[Steve]   Carol"), out);
        assertTrue(out.contains("Carol sees \"Inventory\""), out);

        // Alex is already in the party, so the join is refused and the listing keeps 3/5.
        out = run("Alex /dungeon finder", "click Alex 0", "inv Alex");
        assertTrue(out.contains("[Alex] SS2 » Couldn't join: the listing is gone, the party is full, or you're already in one."), out);
        assertTrue(out.contains("slot 0: PLAYER_HEAD x1 \"Steve's party\" | Floor: F1 | Members: 3/5"), out);

        // Taking the listing down empties the window.
        out = run("Steve /party finder", "click Steve 51", "Carol /party finder", "inv Carol");
        assertTrue(out.contains("[Steve] SS2 » Your listing was taken down."), out);
        assertFalse(out.contains("PLAYER_HEAD"), out);
        assertNull(plugin.partyFinder().listingOf(Bukkit.getPlayerExact("Steve").getUniqueId()));
        // Taking the listing down leaves the party itself intact.
        assertEquals(3, plugin.parties().partyOf(Bukkit.getPlayerExact("Carol").getUniqueId()).size());
    }
}
