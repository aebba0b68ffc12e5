package com.rallevel.rpg.item;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.model.StatType;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.util.Compat;
import com.rallevel.rpg.util.Msg;
import com.rallevel.rpg.util.Targeting;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Casts a built spell book (identified by its lore id tag) on right-click:
 * cooldown first, then SP, then a heal around the caster or elemental damage
 * to the nearest mob in sight.
 */
public class SpellBookListener implements Listener {

    private final RalleVelRPG plugin;

    public SpellBookListener(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled is not set, so a right-click already cancelled by an earlier handler still
     * casts.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The off-hand fires its own event; only the main hand counts, so one click is one cast.
        if (e.getHand() != EquipmentSlot.HAND) return;
        // idFromLore gives null for any item without the tag, and get(null) gives null, so one
        // check covers both cases.
        SpellBook book = plugin.spellbooks().get(plugin.spellbooks().idFromLore(e.getItem()));
        if (book == null) return;

        Player p = e.getPlayer();
        RpgPlayer rp = plugin.players().get(p);
        // Without a class the event is left uncancelled, so the item's normal use goes ahead.
        if (!rp.hasClass()) return;
        // The click belongs to the book, not to the block clicked.
        e.setCancelled(true);

        // Read once, so the cooldown check and the new cooldown end use the same instant.
        long now = System.currentTimeMillis();
        long cdUntil = rp.getCooldown(book.cooldownKey());
        if (now < cdUntil) {
            Msg.send(p, plugin.messages().get(
                    "spellbook_listener.on_interact.1",
                    "&cStill on cooldown: &f{seconds_left}s&c.",
                    "{seconds_left}",
                    String.format("%.1f", (cdUntil - now) / 1000.0)));
            Compat.error(p);
            return;
        }

        LivingEntity target = null;
        if (!book.isHeal()) {
            target = Targeting.nearestInSight(p, book.range(), 30);
            // No target: nothing is spent and the cooldown does not start.
            if (target == null) {
                Msg.send(p, plugin.messages().get("spellbook_listener.on_interact.2", "&7No target in range."));
                Compat.error(p);
                return;
            }
        }
        // Targeting comes before the SP check, so a failed search never costs SP.
        if (!rp.spendSp(book.spCost())) {
            Msg.send(p, plugin.messages().get("spellbook_listener.on_interact.3",
                    "&cNot enough SP. &7Need &b{cost} SP&7.", "{cost}", (int) book.spCost()));
            Compat.error(p);
            return;
        }
        // Set only after SP is paid. A 2.5 s cooldown gives now + 2500; the cast to long drops
        // fractional milliseconds.
        rp.setCooldown(book.cooldownKey(), now + (long) (book.cooldownSeconds() * 1000.0));

        // Example: base-damage 10, int-mult 2 and 15 INT hit for 10 + 15 × 2 = 40.
        double intel = rp.getEffective(StatType.INTELLIGENCE, ItemStats.of(p));
        if (book.isHeal()) {
            heal(p, rp, book.baseHeal() + intel * book.healIntMultiplier(), book.healRadius());
        } else {
            plugin.combat().dealSkillDamage(target, book.baseDamage() + intel * book.intMultiplier(), p, book.element());
            // Only damage books tag combat; heals do not.
            rp.tagCombat();
            Compat.magic(p);
        }
        Msg.send(p, plugin.messages().get("spellbook_listener.on_interact.4",
                "&d{name} &7cast! &b-{cost} SP", "{name}", book.displayName(), "{cost}", (int) book.spCost()));
    }

    /** Heals the caster, then classed players within the radius when it is above 0. */
    private void heal(Player p, RpgPlayer rp, double amount, double radius) {
        // The caster is healed even when the radius is 0.
        rp.healHp(amount);
        rp.applyDisplayHealth(p);
        if (radius > 0) {
            for (Player ally : Targeting.playersAround(p, radius)) {
                // getCached never creates a record, so nearby players without a loaded record are
                // skipped.
                RpgPlayer r = plugin.players().getCached(ally.getUniqueId());
                if (r == null || !r.hasClass()) continue;
                r.healHp(amount);
                r.applyDisplayHealth(ally);
                Msg.send(ally, plugin.messages().get("spellbook_listener.heal.1",
                        "&aYou were healed by &f{name}&a.", "{name}", p.getName()));
            }
        }
        Compat.heal(p);
    }
}
