package com.rallevel.rpg.skill;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.player.RpgPlayer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Sneak + right-click casts the class skill, the same as /skill.
 */
public class InteractListener implements Listener {

    private final RalleVelRPG plugin;

    public InteractListener(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled is not set: a right-click on air can arrive already cancelled.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The off hand fires its own event for the same click; only the main hand casts.
        if (e.getHand() != EquipmentSlot.HAND) return;
        Player p = e.getPlayer();
        // Checked before the record lookup, so ordinary right-clicks return at once.
        if (!p.isSneaking()) return;
        RpgPlayer rp = plugin.players().get(p);
        if (!rp.hasClass()) return;
        // A Sword Charge weapon or a spell book takes the click for its own ability.
        if (plugin.swordCharge().isEligible(p) || plugin.spellbooks().idFromLore(e.getItem()) != null) return;
        plugin.skills().castClassSkill(p, rp);
    }
}
