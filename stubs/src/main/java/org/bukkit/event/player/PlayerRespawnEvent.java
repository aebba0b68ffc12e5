// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A dead player comes back; it appears at the respawn location. */
public class PlayerRespawnEvent extends PlayerEvent {
    private final Location respawnLocation;

    /**
     * Fixed in this stub, unlike Bukkit, where listeners can change it.
     */
    public PlayerRespawnEvent(Player player, Location respawnLocation) {
        super(player);
        this.respawnLocation = respawnLocation;
    }

    public Location getRespawnLocation() { return respawnLocation; }
}
