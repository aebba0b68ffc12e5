package com.rallevel.rpg.party;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.dungeon.DungeonFloor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;

/**
 * Owns the set of public party listings (party finder). A leader can post one listing per party; it
 * disappears when the party disbands or when the leader enters a dungeon run.
 */
public class PartyFinderManager {

    private final RalleVelRPG plugin;
    /**
     * Keyed by leader UUID, so a new listing from the same leader replaces the old one.
     */
    private final Map<UUID, PartyListing> listings = new LinkedHashMap<>();

    public PartyFinderManager(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /**
     * The listing is keyed by whoever leads the party now; a later leader change makes it stale.
     */
    public PartyListing createListing(PartyManager.Party party, DungeonFloor floor) {
        PartyListing l = new PartyListing(party.leader(), floor);
        listings.put(party.leader(), l);
        return l;
    }

    public void removeListing(UUID leader) {
        listings.remove(leader);
    }

    public PartyListing listingOf(UUID player) {
        return listings.get(player);
    }

    /**
     * Remove listings whose leader is no longer eligible (party disbanded, no longer leader, in a
     * dungeon run, disconnected, party full, or floor missing or not playable).
     */
    public void purgeStale() {
        if (listings.isEmpty()) {
            return;
        }
        List<UUID> stale = new ArrayList<>();
        for (Map.Entry<UUID, PartyListing> entry : listings.entrySet()) {
            UUID leader = entry.getKey();
            DungeonFloor floor = entry.getValue().floor();
            PartyManager.Party party = plugin.parties().partyOf(leader);
            // All conditions must hold; a listing is dropped once the party fills to the floor's
            // maximum size.
            boolean keep = party != null && leader.equals(party.leader())
                    && floor != null && floor.isPlayable()
                    && !plugin.dungeons().isInRun(leader)
                    && party.size() < floor.maxPartySize()
                    && Bukkit.getPlayer(leader) != null;
            if (!keep) {
                stale.add(leader);
            }
        }
        // Removal happens after the loop so the map is not modified while it is being iterated.
        for (UUID leader : stale) {
            listings.remove(leader);
        }
    }

    /**
     * Active listings, newest first.
     */
    public List<PartyListing> activeListings() {
        // Stale listings are purged on every read, so callers never see ineligible leaders.
        purgeStale();
        List<PartyListing> list = new ArrayList<>(listings.values());
        // Ascending age puts the smallest ageSeconds first, which is newest first; listings within
        // the same second tie.
        list.sort(new Comparator<PartyListing>() {
            @Override
            public int compare(PartyListing a, PartyListing b) {
                return Long.compare(a.ageSeconds(), b.ageSeconds());
            }
        });
        return list;
    }

    /**
     * Active listings filtered to a floor id (or all floors if {@code floorId} is null).
     */
    public List<PartyListing> listingsForFloor(String floorId) {
        if (floorId == null) {
            return activeListings();
        }
        List<PartyListing> out = new ArrayList<>();
        for (PartyListing l : activeListings()) {
            // Floor ids compare without case; stale listings with null floors are already gone
            // after the purge.
            if (l.floor().id().equalsIgnoreCase(floorId)) {
                out.add(l);
            }
        }
        return out;
    }
}
