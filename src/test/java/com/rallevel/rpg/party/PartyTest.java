/*
 * Drives /party with several joined players and checks the chat replies together with the
 * manager's state through partyOf and isLeader. One test runs through the refusals when there is
 * no party, an invite and accept cycle, leadership passing to another member when the leader
 * leaves, who may disband, and what quitting does to membership.
 */
package com.rallevel.rpg.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** /party invite|accept|leave|disband, typed as players would. */
class PartyTest extends PluginTest {

    /**
     * Takes the UUID of an online player by exact name, so the player must still be online.
     */
    private UUID id(String name) { return Bukkit.getPlayerExact(name).getUniqueId(); }

    /** Job 20: an invite is accepted once, the leader is told apart, leaving and disbanding free the members. */
    @Test
    void inviteAcceptLeaveDisband() {
        // Inviting yourself and inviting an unknown name are both refused, and Alex cannot accept
        // from Steve, who has not yet made a party.
        String out = run("join Steve", "join Alex", "join Carol", "Steve /party", "Steve /party invite Steve",
                "Steve /party invite Bob", "Alex /party accept Steve");
        assertTrue(out.contains("[Steve] You aren't in a party. /party invite <player>"), out);
        assertTrue(out.contains("[Steve] SS2 » You can't invite yourself."), out);
        assertTrue(out.contains("[Steve] SS2 » Player not found."), out);
        assertTrue(out.contains("[Alex] SS2 » No such party."), out);
        // None of these refusals created a party for Steve.
        assertNull(plugin.parties().partyOf(id("Steve")));

        // Alex's second accept fails because he is already a member, and his invite fails because
        // he is not the leader. The party shows its size against a limit of 5.
        out = run("Steve /party invite Alex", "Steve /party invite Carol", "Alex /party accept Steve",
                "Alex /party accept Steve", "Alex /party invite Carol", "Carol /party accept Steve", "Alex /party");
        assertTrue(out.contains("[Alex] SS2 » Steve invited you to a party. /party accept Steve"), out);
        assertTrue(out.contains("[Steve] SS2 » Alex joined the party."), out);
        assertTrue(out.contains("[Alex] SS2 » Couldn't join: no valid invite, party full, or you're already in one."), out);
        assertTrue(out.contains("[Alex] SS2 » Only the leader can invite."), out);
        assertTrue(out.contains("[Alex] Party (3/5)") && out.contains("[Alex]   [Leader] Steve"), out);

        // The leader leaves and Alex leads; a member can't disband, the new leader can.
        out = run("Steve /party leave", "Carol /party disband", "Alex /party disband", "Carol /party leave");
        assertTrue(out.contains("[Alex] SS2 » Steve left the party.") && out.contains("[Steve] SS2 » You left the party."), out);
        assertTrue(out.contains("[Carol] SS2 » Only the leader can disband."), out);
        assertTrue(out.contains("[Carol] SS2 » The party was disbanded."), out);
        assertTrue(out.contains("[Carol] SS2 » You aren't in a party."), out);
        // After the disband Alex has no party and is no longer counted as leader.
        assertNull(plugin.parties().partyOf(id("Alex")));
        assertFalse(plugin.parties().isLeader(id("Alex")));

        // A disbanded party's invite leads nowhere; quitting drops a member.
        out = run("Carol /party invite Steve", "quit Carol", "Steve /party accept Carol");
        // Carol has quit, so accepting her invite fails because she is offline.
        assertTrue(out.contains("[Steve] SS2 » That player isn't online."), out);
        // No online player is left in any party.
        assertEquals(0, Bukkit.getOnlinePlayers().stream().filter(p -> plugin.parties().partyOf(p.getUniqueId()) != null).count());
    }
}
