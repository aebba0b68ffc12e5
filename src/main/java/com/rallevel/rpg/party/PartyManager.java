/*
 * Keeps player parties in one map from each member's id to their Party, so every member of a party
 * points at the same instance and any member can look it up directly. A Party holds its ordered
 * member list, whose first entry is the leader, plus timed invites keyed by invitee. Players enter
 * through getOrCreate, accept or joinOpen, and leave through leave or disband, which keep the map
 * and the list in step.
 */
package com.rallevel.rpg.party;

import com.rallevel.rpg.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tracks parties (groups) of players. A player is in at most one party. Parties are simple,
 * leader-driven groups.
 */
public class PartyManager {

    /**
     * A single party. The first member is the leader.
     */
    public static class Party {
        private final List<UUID> members = new ArrayList<>();
        /**
         * Maps an invitee id to an expiry time in epoch milliseconds; an entry stays until
         * clearInvite removes it, even after it has expired.
         */
        private final Map<UUID, Long> invites = new HashMap<>();

        Party(UUID leader) {
            members.add(leader);
        }

        public UUID leader() {
            // Returns null only once the list is empty, as after disband; otherwise the member at
            // index 0 leads, so removing that member promotes the next one.
            return members.isEmpty() ? null : members.get(0);
        }

        public List<UUID> members() {
            // Returns the live list rather than a copy, and PartyManager adds and removes members
            // through it; edits made elsewhere bypass the byMember map.
            return members;
        }

        public int size() {
            return members.size();
        }

        public boolean contains(UUID uuid) {
            return members.contains(uuid);
        }

        public void invite(UUID uuid, long expiry) {
            invites.put(uuid, expiry);
        }

        public boolean hasValidInvite(UUID uuid) {
            Long exp = invites.get(uuid);
            return exp != null && System.currentTimeMillis() < exp;
        }

        public void clearInvite(UUID uuid) {
            invites.remove(uuid);
        }

        public void broadcast(String message) {
            for (UUID id : members) {
                Player p = Bukkit.getPlayer(id);
                if (p != null) {
                    Msg.send(p, message);
                }
            }
        }
    }

    private final Map<UUID, Party> byMember = new HashMap<>();

    public Party partyOf(UUID uuid) {
        return byMember.get(uuid);
    }

    public Party getOrCreate(UUID leader) {
        Party p = byMember.get(leader);
        if (p != null) {
            return p;
        }
        p = new Party(leader);
        byMember.put(leader, p);
        return p;
    }

    public boolean isLeader(UUID uuid) {
        Party p = partyOf(uuid);
        return p != null && uuid.equals(p.leader());
    }

    public void invite(Party p, UUID invitee, int seconds) {
        // The long literal makes the multiply long, so 60 seconds becomes now + 60000 ms without
        // int overflow.
        p.invite(invitee, System.currentTimeMillis() + seconds * 1000L);
    }

    public boolean accept(Party p, UUID uuid, int maxSize) {
        // Checks run in order: a live invite, then room below maxSize, then the invitee not
        // already in any party. On success the invite is consumed before the member is added.
        if (p == null || !p.hasValidInvite(uuid)) {
            return false;
        }
        if (p.size() >= maxSize) {
            return false;
        }
        if (byMember.containsKey(uuid)) {
            return false;
        }
        p.clearInvite(uuid);
        p.members().add(uuid);
        byMember.put(uuid, p);
        return true;
    }

    /**
     * Join a party directly, bypassing the invite flow.
     */
    public boolean joinOpen(Party p, UUID uuid, int maxSize) {
        if (p == null) {
            return false;
        }
        if (p.size() >= maxSize) {
            return false;
        }
        if (byMember.containsKey(uuid)) {
            return false;
        }
        p.members().add(uuid);
        byMember.put(uuid, p);
        return true;
    }

    /**
     * Remove a player from their party. If they were the leader, leadership passes to the next member.
     */
    public void leave(UUID uuid) {
        Party p = byMember.remove(uuid);
        if (p == null) {
            return;
        }
        p.members().remove(uuid);
        if (p.members().isEmpty()) {
            return; // party disbanded
        }
        // keep the remaining members mapped to this party
        for (UUID id : p.members()) {
            byMember.put(id, p);
        }
    }

    /**
     * Disband a party entirely, releasing all members.
     */
    public void disband(Party p) {
        if (p == null) {
            return;
        }
        // Iterates over a copy so that the member list can be cleared afterwards; once cleared,
        // leader() returns null for anyone still holding this Party.
        for (UUID id : new ArrayList<>(p.members())) {
            byMember.remove(id);
        }
        p.members().clear();
    }

    /**
     * @return all online members of a party.
     */
    public List<Player> onlineMembers(Party p) {
        List<Player> out = new ArrayList<>();
        if (p == null) {
            return out;
        }
        for (UUID id : p.members()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                out.add(player);
            }
        }
        return out;
    }
}
