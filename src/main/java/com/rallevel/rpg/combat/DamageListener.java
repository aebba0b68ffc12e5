package com.rallevel.rpg.combat;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.dungeon.DungeonClass;
import com.rallevel.rpg.dungeon.DungeonRun;
import com.rallevel.rpg.item.ItemStats;
import com.rallevel.rpg.mob.MobManager;
import com.rallevel.rpg.model.Element;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.util.Compat;

import org.bukkit.GameMode;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Entity damage. Outgoing player damage is replaced with the plugin's
 * own formulas, and incoming player damage goes to the plugin's own
 * HP bar instead of vanilla health.
 */
public class DamageListener implements Listener {

    private final RalleVelRPG plugin;
    private final CombatManager combat;

    public DamageListener(RalleVelRPG plugin) {
        this.plugin = plugin;
        this.combat = plugin.combat();
    }

    // ------------------------------------------------------------------
    // Outgoing: HIGH priority, replace the damage a player deals.
    // ------------------------------------------------------------------
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDealDamage(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof LivingEntity)) return;
        LivingEntity target = (LivingEntity) e.getEntity();

        // Our own skill damage: scaling is already baked in.
        if (combat.isSkillDamaging(target)) return;
        // Only a direct hit or a projectile is replaced; a sweep or thorns keeps its vanilla amount.
        if (e.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && e.getCause() != EntityDamageEvent.DamageCause.PROJECTILE) return;

        Player attacker = null;
        boolean ranged = false;
        if (e.getDamager() instanceof Player) {
            attacker = (Player) e.getDamager();
        } else if (e.getDamager() instanceof Arrow) {
            Arrow arrow = (Arrow) e.getDamager();
            if (arrow.getShooter() instanceof Player) {
                attacker = (Player) arrow.getShooter();
                ranged = true;
            }
        }
        if (attacker == null) return;

        // Creative/spectator attackers keep vanilla damage.
        if (attacker.getGameMode() == GameMode.CREATIVE
                || attacker.getGameMode() == GameMode.SPECTATOR) return;

        RpgPlayer rp = plugin.players().get(attacker);
        if (!rp.hasClass()) return;   // uninitiated: vanilla-ish / punching

        ItemStats.Bonuses item = ItemStats.of(attacker);
        // The held item is read even for arrows, but only melee uses it; bow damage ignores the
        // bow's own base.
        ItemStack weapon = attacker.getInventory().getItemInHand();

        double dmg = ranged
                ? combat.computeBowAttack(rp, item)
                : combat.computeMeleeAttack(rp, weapon, item);

        boolean crit = combat.rollCrit(rp, item);
        // Crit multiplies after the weapon, stat and item sum, before dungeon and element
        // multipliers.
        if (crit) dmg *= combat.critMultiplier();

        // Dungeon-class damage multiplier for the player's role level,
        // melee or ranged.
        DungeonRun run = plugin.dungeons().runOf(attacker.getUniqueId());
        if (run != null) {
            DungeonClass dc = run.roleOf(attacker.getUniqueId());
            if (dc != null) {
                int dungeonLevel = rp.getRoleLevel(dc);
                dmg *= ranged
                        ? dc.rangedMultiplier(dungeonLevel)
                        : dc.meleeMultiplier(dungeonLevel);
            }
        }

        // Element multiplier against mobs (not other players)
        if (plugin.config().mobsEnabled && !(target instanceof Player)) {
            MobManager.MobData mobData = plugin.mobs().dataFor(target);
            dmg *= plugin.mobs().elementMultiplier(rp.getRpgClass().element(), mobData.element);
        }

        // Replace the vanilla damage with the computed value.
        e.setDamage(Math.max(0, dmg));
        rp.tagCombat();

        rp.addSoulCharge(plugin.config().soulChargePerHit, plugin.config().soulMax);

        if (crit) Compat.whoosh(attacker);

        // Lifesteal is based on the actual outgoing damage.
        combat.applyLifesteal(rp, item, dmg, attacker);
        if (!(target instanceof Player)) {
            if (rp.getRpgClass().element() == Element.FIRE) {
                combat.applyElementEffect(target, Element.FIRE);
            }
        }
    }

    // ------------------------------------------------------------------
    // Incoming: HIGHEST, cancel vanilla damage, apply our own damage.
    // ------------------------------------------------------------------
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTakeDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player player = (Player) e.getEntity();

        if (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR) return;

        RpgPlayer rp = plugin.players().get(player);
        if (!rp.hasClass()) return;
        // Players whose max HP is not set yet keep vanilla damage rather than being driven to
        // zero.
        if (rp.getMaxHp() <= 0) return; // not yet computed

        ItemStats.Bonuses item = ItemStats.of(player);
        // Recomputed on every hit so armour swapped since the last hit counts toward max HP.
        rp.recalcMax(item); // re-read HP bonus items after equip changes

        EntityDamageEvent.DamageCause cause = e.getCause();
        // Any cause other than a direct attack or projectile counts as world damage, which can
        // never be dodged.
        boolean fromWorld = cause != EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && cause != EntityDamageEvent.DamageCause.PROJECTILE;

        double rawVanilla = e.getDamage();
        double base = rawVanilla;
        // Damage caused by a monster (directly or via its projectile) uses
        // the mob's own attack damage instead of the vanilla amount.
        if (plugin.config().mobsEnabled && e instanceof EntityDamageByEntityEvent) {
            Entity damager = ((EntityDamageByEntityEvent) e).getDamager();
            LivingEntity attacker = null;
            if (damager instanceof LivingEntity && !(damager instanceof Player)) {
                attacker = (LivingEntity) damager;
            } else if (damager instanceof Projectile) {
                ProjectileSource src = ((Projectile) damager).getShooter();
                if (src instanceof LivingEntity && !(src instanceof Player)) {
                    attacker = (LivingEntity) src;
                }
            }
            if (attacker != null && plugin.mobs().isMonster(attacker)) {
                MobManager.MobData data = plugin.mobs().dataFor(attacker);
                base = plugin.mobs().attackDamageFor(attacker, data);
            }
        }

        // Defence applies to world damage too; only dodge is limited to entity hits.
        double damage = combat.computeIncoming(base, rp, item, !fromWorld);

        // Combat is tagged even on a dodge.
        rp.tagCombat();

        if (damage == CombatManager.DODGED) {
            e.setCancelled(true);
            Compat.whoosh(player);
            return;
        }

        DungeonRun run = plugin.dungeons().runOf(player.getUniqueId());

        // Dungeon-class damage TAKEN multiplier for the player's role level.
        if (run != null) {
            DungeonClass dc = run.roleOf(player.getUniqueId());
            if (dc != null) {
                damage *= dc.incomingMultiplier(rp.getRoleLevel(dc));
            }
            // The ghost check runs after the role multiplier, so ghosts skip HP loss regardless of
            // role.
            if (run.isGhost(player.getUniqueId())) {
                // Ghosts take no damage.
                e.setCancelled(true);
                return;
            }
        }

        rp.damageHp(damage);
        if (rp.getCurrentHp() <= 0) {
            // Drop any in-progress sword charge silently.
            plugin.swordCharge().cancelSilently(player);
            // handleLethal gets the first chance at a lethal hit; if it returns true the event is
            // cancelled and HP is left at or below zero for the dungeon to manage.
            if (run != null && plugin.dungeons().handleLethal(player, run)) {
                // The dungeon handled the lethal hit — suppress the vanilla
                // damage so the player does not die.
                e.setCancelled(true);
                return;
            }
            rp.setCurrentHp(0);
            // Let the vanilla damage kill the player.
            e.setDamage(player.getHealth() + 100);
            return;
        }

        plugin.swordCharge().interruptIfCharging(player);

        // Non-lethal damage is always cancelled; vanilla health only mirrors the plugin HP through
        // applyDisplayHealth.
        e.setCancelled(true);
        rp.applyDisplayHealth(player);
        Compat.hurt(player);

        // Small knockback away from the damager
        if (e instanceof EntityDamageByEntityEvent) {
            Entity src = ((EntityDamageByEntityEvent) e).getDamager();
            // Knockback starts from the damager entity, so for projectiles it pushes away from the
            // arrow's position, not the shooter's.
            combat.knockback(player, src.getLocation().toVector(), 0.4);
        }
    }

    // Prevent natural regen bypassing our bar
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRegen(EntityRegainHealthEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player player = (Player) e.getEntity();
        // getCached is used so a regen event never creates player data; uncached or classless
        // players keep vanilla regeneration.
        RpgPlayer rp = plugin.players().getCached(player.getUniqueId());
        if (rp == null || !rp.hasClass()) return;
        e.setCancelled(true);
    }
}
