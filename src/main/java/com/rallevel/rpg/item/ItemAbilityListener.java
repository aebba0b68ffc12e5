package com.rallevel.rpg.item;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

/**
 * Drives item abilities on bows:
 *
 * - FAST_SHOOT (bow): a Fast Shoot bow re-aims its arrow at full-charge
 *   velocity toward where the player is looking, regardless of draw.
 */
public class ItemAbilityListener implements Listener {

    /**
     * Fixed speed used for every Fast Shoot arrow, whatever the draw strength.
     */
    private static final double FAST_SHOOT_SPEED = 3.0;

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onShootBow(EntityShootBowEvent e) {
        LivingEntity shooter = e.getEntity();
        // Only players benefit, even though mobs also fire EntityShootBowEvent.
        if (!(shooter instanceof Player)) return;
        ItemStack bow = e.getBow();
        if (bow == null) return;
        // Only the first ability line counts; a bow whose first match is some other ability never
        // fast-shoots.
        if (abilityOf(bow) != ItemAbility.FAST_SHOOT) return;

        Entity projectile = e.getProjectile();
        if (projectile == null) return;

        // Re-aim at full power along the player's facing.
        Vector dir = shooter.getLocation().getDirection().normalize();
        // Sets velocity from the look direction, so any spread or draw-based aim is discarded.
        projectile.setVelocity(dir.multiply(FAST_SHOOT_SPEED));
    }

    private ItemAbility abilityOf(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) return null;
        List<String> lore = meta.getLore();
        if (lore == null) return null;
        for (String line : lore) {
            ItemAbility a = ItemAbility.fromLoreLine(line);
            // The first lore line that parses as an ability wins.
            if (a != null) return a;
        }
        return null;
    }
}
