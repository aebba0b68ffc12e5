package com.rallevel.rpg.combat;

import com.rallevel.rpg.RalleVelRPG;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Hands right-clicks with a Sword Charge weapon to {@link SwordChargeManager}: the first click
 * starts the charge, the next one releases it.
 */
public class SwordChargeListener implements Listener {

    private final RalleVelRPG plugin;

    public SwordChargeListener(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled is not set: a right-click on air can arrive already cancelled.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        // Only right-clicks go on; left-clicks and physical triggers such as pressure plates are
        // not touched.
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The off hand fires its own event for the same click, which would release the charge
        // it just started.
        if (e.getHand() != EquipmentSlot.HAND) return;
        Player p = e.getPlayer();
        // The event is cancelled only after this check, so a player without an eligible weapon
        // keeps normal right-click behaviour.
        if (!plugin.swordCharge().isEligible(p)) return;
        // The click is consumed, so the block or item in hand does not also react to it.
        e.setCancelled(true);
        plugin.swordCharge().onRightClick(p);
    }
}
