package com.rallevel.rpg.item;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.util.Compat;
import com.rallevel.rpg.util.Msg;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Detects consumption of a built edible item (identified by its lore id tag)
 * and applies HP/SP healing with a cooldown. Cancels the consumption when
 * on cooldown.
 */
public class EdibleListener implements Listener {

    private final RalleVelRPG plugin;

    public EdibleListener(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        ItemStack item = e.getItem();
        // Only items carrying the lore tag are handled; vanilla food is left alone.
        String id = plugin.edibles().idFromLore(item);
        if (id == null) return; // not one of ours, leave vanilla behavior alone

        EdibleItem edible = plugin.edibles().get(id);
        // A tag for an id no longer loaded leaves vanilla eating untouched.
        if (edible == null) return;

        Player p = e.getPlayer();
        RpgPlayer rp = plugin.players().get(p);
        // Players without a class eat normally, with no bonus and no cooldown.
        if (!rp.hasClass()) return;

        long now = System.currentTimeMillis();
        long cdUntil = rp.getCooldown(edible.cooldownKey());
        // The cooldown is stored as an absolute end time in epoch milliseconds.
        if (now < cdUntil) {
            // Cancelling keeps the item in hand and stops the vanilla food effect too.
            e.setCancelled(true);
            Msg.send(p, plugin.messages().get(
                    "edible_listener.on_consume.1",
                    "&cStill on cooldown: &f{seconds_left}s&c.",
                    "{seconds_left}",
                    String.format("%.1f", (cdUntil - now) / 1000.0)));
            Compat.error(p);
            return;
        }

        // Apply healing on top of the vanilla food effect.
        if (edible.healHp() > 0) rp.healHp(edible.healHp());
        if (edible.healSp() > 0) rp.regenSp(edible.healSp());
        rp.applyDisplayHealth(p);

        if (edible.cooldownSeconds() > 0) {
            // 1000L forces long arithmetic so large cooldowns cannot overflow int.
            rp.setCooldown(edible.cooldownKey(), now + edible.cooldownSeconds() * 1000L);
        }

        StringBuilder msg = new StringBuilder("&a");
        if (edible.healHp() > 0) msg.append("+").append((int) edible.healHp()).append(" HP ");
        if (edible.healSp() > 0) msg.append("+").append((int) edible.healSp()).append(" SP");
        // The trim removes the trailing space when only HP was healed.
        Msg.send(p, msg.toString().trim());
        // Healing feedback through the compatibility layer.
        Compat.heal(p);
    }
}
