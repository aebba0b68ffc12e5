// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player is about to gain experience points; the amount is what is added. */
public class PlayerExpChangeEvent extends PlayerEvent {
    private int amount;

    public PlayerExpChangeEvent(Player player, int amount) {
        super(player);
        this.amount = amount;
    }

    public int getAmount() { return amount; }
    public void setAmount(int a) { amount = a; }
}
