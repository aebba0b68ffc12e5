/*
 * Immutable party-finder post holding the leader's id, the target dungeon floor and its creation
 * time in milliseconds, from which ageSeconds works out how long it has been up.
 */
package com.rallevel.rpg.party;

import com.rallevel.rpg.dungeon.DungeonFloor;

import java.util.UUID;

public class PartyListing {
    private final UUID leaderId;
    private final DungeonFloor floor;
    private final long createdAt;

    public PartyListing(UUID leaderId, DungeonFloor floor) {
        this.leaderId = leaderId;
        this.floor = floor;
        this.createdAt = System.currentTimeMillis();
    }

    public UUID leaderId() {
        return leaderId;
    }

    public DungeonFloor floor() {
        return floor;
    }

    public long ageSeconds() {
        return (System.currentTimeMillis() - createdAt) / 1000L;
    }
}
