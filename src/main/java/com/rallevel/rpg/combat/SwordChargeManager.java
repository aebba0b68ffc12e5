package com.rallevel.rpg.combat;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.config.PluginConfig;
import com.rallevel.rpg.item.ItemAbility;
import com.rallevel.rpg.item.ItemStats;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.util.Compat;
import com.rallevel.rpg.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Owns the Sword Charge state machine.
 *
 * <p>Flow:</p>
 * <ol>
 *   <li>Player right-clicks while holding an item whose lore contains
 *       a "Sword Charge" ability line. If the player's class, SP and
 *       cooldown all check out we transition them into the
 *       <em>charging</em> state: optional slowness is applied, a
 *       hologram armor-stand shows the current charge level above them,
 *       and a {@link BukkitRunnable} ticks every
 *       {@code sword-charge.ticks-per-count} ticks to bump the stored
 *       charge count.</li>
 *   <li>While charging, the SAME right-click triggers execution
 *       immediately.</li>
 *   <li>Reaching {@code max} count auto-triggers execution.</li>
 *   <li>Execution finds a target inside a forward cone (range +
 *       half-angle from config), teleports the player beside the
 *       target, computes a melee swing (with crit) and multiplies the
 *       resulting damage by a charge factor, dealt as skill damage.</li>
 * </ol>
 *
 * <p>All timings, sounds and balance values come from
 * {@link com.rallevel.rpg.config.PluginConfig}; the charge ability
 * itself is gated by an item lore line.</p>
 */
public class SwordChargeManager {

    /**
     * Plugin handle used to read config, messages, player data and combat on every call; config is
     * re-read per call, so a reload applies to the next step.
     */
    private final RalleVelRPG plugin;
    /**
     * At most one session per player UUID; presence of a key is what "charging" means, and cleanup
     * is the only place entries are removed.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    public SwordChargeManager(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /**
     * Per-player charge state: the count so far, the repeating tick task and the optional
     * hologram, all torn down together by cleanup.
     */
    private static final class Session {
        int level = 0;
        BukkitTask task;
        ArmorStand hologram;
    }

    public boolean isCharging(Player player) {
        return sessions.containsKey(player.getUniqueId());
    }

    /**
     * Whether {@link #onRightClick} should be allowed to consume the
     * event for this player. Returns {@code true} when they are
     * already charging (so they can interrupt) OR when they hold a
     * charge-eligible weapon AND have an RpgClass set.
     */
    public boolean isEligible(Player player) {
        if (!plugin.config().swordChargeEnabled) return false;
        if (isCharging(player)) return true;
        RpgPlayer rp = plugin.players().get(player);
        if (!rp.hasClass()) return false;
        return hasChargeAbility(player.getInventory().getItemInHand());
    }

    /**
     * Right-click handler — kicks off the charge or interrupts it.
     */
    public void onRightClick(Player player) {
        PluginConfig config = plugin.config();
        if (!config.swordChargeEnabled) return;

        // A second right-click while charging fires the attack with the current count instead of
        // starting a new charge, so no SP or cooldown is charged twice.
        if (isCharging(player)) {
            triggerNow(player);
            return;
        }

        RpgPlayer rp = plugin.players().get(player);
        if (!rp.hasClass()) return;

        ItemStack hand = player.getInventory().getItemInHand();
        if (!hasChargeAbility(hand)) return;

        long now = System.currentTimeMillis();
        long cdUntil = rp.getCooldown("swordcharge");
        if (now < cdUntil) {
            Msg.send(player, plugin.messages().get("swordcharge.cooldown",
                    "&cSword Charge is on cooldown (&f{seconds}s&c).",
                    "{seconds}", String.format("%.1f", (cdUntil - now) / 1000.0)));
            Compat.error(player);
            return;
        }

        // SP is spent only when the cost is positive; a cost of zero or less skips spendSp
        // entirely.
        if (config.swordChargeSpCost > 0 && !rp.spendSp(config.swordChargeSpCost)) {
            Msg.send(player, plugin.messages().get("swordcharge.no-sp", "&cNot enough SP for Sword Charge."));
            Compat.error(player);
            return;
        }

        // The cooldown starts when the charge starts, not when it lands, so a fizzle or a
        // cancelled charge still uses it up. 2.5 seconds becomes now + 2500 ms.
        rp.setCooldown("swordcharge", now + (long) (config.swordChargeCooldownSeconds * 1000.0));
        start(player);
    }

    private void start(Player player) {
        PluginConfig config = plugin.config();
        final Session session = new Session();
        // The session is registered before the task is scheduled so the first tick finds it.
        sessions.put(player.getUniqueId(), session);

        if (config.swordChargeSlowness) {
            // Slowness covers a full charge plus one second: 10 ticks per count with max 5 gives
            // 10 * 5 + 20 = 70 ticks.
            int totalDurationTicks = config.swordChargeTicksPerCount * config.swordChargeMax + 20;
            Compat.slow(player, totalDurationTicks, config.swordChargeSlowAmplifier);
        }

        if (config.swordChargeHologram) {
            session.hologram = spawnHologram(player);
        }
        // Shows a count of 0 straight away; with no hologram this returns at once.
        updateHologram(session, 0, config);

        // The first run is delayed by one interval, so the count reaches 1 only after
        // ticks-per-count ticks.
        session.task = new BukkitRunnable() {
            @Override public void run() {
                SwordChargeManager.this.tick(player);
            }
        }.runTaskTimer(plugin, config.swordChargeTicksPerCount,
                config.swordChargeTicksPerCount);
    }

    private void tick(Player player) {
        Session session = sessions.get(player.getUniqueId());
        // A tick can still arrive after cleanup removed the session; it is ignored.
        if (session == null) return;
        // An offline player ends the charge with no attack.
        if (!player.isOnline()) {
            cleanup(player.getUniqueId());
            return;
        }

        // Charging only persists while they're holding the eligible
        // weapon. Switching items mid-charge cancels silently.
        if (!hasChargeAbility(player.getInventory().getItemInHand())) {
            cleanup(player.getUniqueId());
            return;
        }

        PluginConfig config = plugin.config();
        session.level++;
        repositionHologram(player, session);
        updateHologram(session, session.level, config);
        // Pitch rises by 0.05 per count: count 4 gives 1.2.
        Compat.sound(player, 0.6f, 1.0f + 0.05f * session.level, config.swordChargeTickSounds);

        // Reaching max fires the attack from inside the tick; execute cancels this same task
        // first.
        if (session.level >= config.swordChargeMax) {
            execute(player, session.level);
        }
    }

    /**
     * Finishes the charge attack early if the player is currently
     * charging. State is cleaned up before the attack runs.
     */
    public void interruptIfCharging(Player player) {
        if (!isCharging(player)) return;
        triggerNow(player);
    }

    /**
     * Cancels a charge without performing the attack.
     */
    public void cancelSilently(Player player) {
        cleanup(player.getUniqueId());
    }

    private void triggerNow(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;
        // The level is read before cleanup removes the session that holds it.
        int level = session.level;
        cleanup(player.getUniqueId());
        execute(player, level);
    }

    private void execute(Player player, int level) {
        // Always clean up BEFORE doing the attack so any nested event
        // can't re-trigger us.
        cleanup(player.getUniqueId());

        PluginConfig config = plugin.config();
        RpgPlayer rp = plugin.players().get(player);
        // Checked again because the class may have been cleared during the charge.
        if (!rp.hasClass()) return;

        // A charge below the minimum ends with no sound or message, and the cooldown and SP are
        // not refunded.
        if (level < config.swordChargeMinToTrigger) {
            // Fizzle: not enough charge built up to do anything.
            return;
        }

        LivingEntity target = findTarget(player, config.swordChargeRange,
                config.swordChargeConeAngle, config.swordChargeAllowPvp);
        if (target == null) {
            Compat.sound(player, 1f, 1f, config.swordChargeFizzleSounds);
            Msg.send(player, plugin.messages().get("swordcharge.no-target",
                    "&7No target in range for Sword Charge."));
            return;
        }

        // Teleport right next to the target.
        teleportBeside(player, target);

        // Compute the underlying swing damage, roll crit, then multiply
        // by the charge factor and deal it as skill damage.
        ItemStats.Bonuses bonuses = ItemStats.of(player);
        ItemStack weapon = player.getInventory().getItemInHand();
        CombatManager cm = plugin.combat();
        double dmg = cm.computeMeleeAttack(rp, weapon, bonuses);
        // The crit is applied before the charge factor, so both multiply the base swing.
        if (cm.rollCrit(rp, bonuses)) dmg *= cm.critMultiplier();
        double multiplier = chargeMultiplier(rp, bonuses, level, config);
        dmg *= multiplier;
        cm.dealSkillDamage(target, dmg, player, rp.getRpgClass().element());
        // Lifesteal is taken from the final damage after crit and charge factor.
        cm.applyLifesteal(rp, bonuses, dmg, player);
        rp.tagCombat();

        Compat.sound(player, 1f, 1f, config.swordChargeExecuteSounds);
    }

    /** Charge damage multiplier from level + optional bonus-stat term. */
    private double chargeMultiplier(RpgPlayer rp, ItemStats.Bonuses bonuses,
                                    int level, PluginConfig config) {
        // Worked example: level 4, 0.1 per level and 5 stat points at 0.02 per point per level
        // gives 0.4 + 4 * 5 * 0.02 = 0.8, returned as 1.8 if max bonus is at least 0.8.
        double bonus = level * config.swordChargeBonusPerLevel;
        if (config.swordChargeScalingStat != null) {
            bonus += level * rp.getEffective(config.swordChargeScalingStat, bonuses)
                    * config.swordChargeBonusPerStatPoint;
        }
        // The bonus is clamped to [0, max bonus], so the factor never drops below 1.0.
        return 1.0 + Math.max(0, Math.min(bonus, config.swordChargeMaxBonus));
    }

    private void teleportBeside(Player player, LivingEntity target) {
        Location tloc = target.getLocation();
        // The vector points from the target back toward the player, so the player lands on the
        // side they came from.
        Vector toTarget = player.getLocation().toVector().subtract(tloc.toVector());
        // With the player on top of the target the direction is undefined, so a fixed +X offset is
        // used.
        if (toTarget.lengthSquared() < 0.01) toTarget = new Vector(1, 0, 0);
        // Lands 1.3 blocks from the target's feet.
        toTarget.normalize().multiply(1.3);
        Location dest = tloc.clone().add(toTarget);
        // Keep the player on the target's Y level.
        dest.setY(tloc.getY());
        Vector face = tloc.toVector().subtract(dest.toVector());
        // The player is turned to face the target, unless dest sits on it and the direction would
        // be undefined.
        if (face.lengthSquared() > 0.0001) dest.setDirection(face);
        player.teleport(dest);
    }

    /**
     * Picks the closest living entity within {@code range} blocks
     * whose direction from the player's eye is within
     * {@code coneAngle} degrees of the player's look vector.
     */
    private LivingEntity findTarget(Player player, double range, double coneAngle,
                                    boolean allowPvp) {
        Vector eye = player.getEyeLocation().toVector();
        Vector look = player.getEyeLocation().getDirection().normalize();
        // The cone test compares cosines: a 30-degree half-angle gives a threshold of about 0.866;
        // a larger dot product is inside.
        double cosThreshold = Math.cos(Math.toRadians(coneAngle));

        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;

        // The box search can return corner entities farther than range, so distance is checked
        // again below.
        for (Entity e : player.getNearbyEntities(range, range, range)) {
            if (!(e instanceof LivingEntity)) continue;
            // Other players are skipped unless PvP is allowed; the caster is never a candidate.
            if (e instanceof Player && (!allowPvp || e.equals(player))) continue;
            LivingEntity le = (LivingEntity) e;
            // Eye-to-eye vector, so tall and short mobs are aimed at by head height.
            Vector to = le.getEyeLocation().toVector().subtract(eye);
            double dist = to.length();
            if (dist < 0.0001 || dist > range) continue;
            if (look.dot(to.normalize()) < cosThreshold) continue;
            if (dist < bestDist) {
                bestDist = dist;
                best = le;
            }
        }
        return best;
    }

    /**
     * Eligibility is decided only by a lore line that parses as SWORD_CHARGE; material does not
     * matter.
     */
    private boolean hasChargeAbility(ItemStack stack) {
        if (stack == null) return false;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || !meta.hasLore()) return false;
        List<String> lore = meta.getLore();
        if (lore == null) return false;
        for (String line : lore) {
            if (ItemAbility.fromLoreLine(line) == ItemAbility.SWORD_CHARGE) return true;
        }
        return false;
    }

    private ArmorStand spawnHologram(Player player) {
        try {
            Location loc = player.getLocation().add(0,
                    plugin.config().swordChargeHologramHeight, 0);
            // Resolved by name, and every setter below is guarded on its own, so a missing method
            // skips that one setting and the stand is still used.
            Entity e = player.getWorld().spawnEntity(loc, EntityType.valueOf("ARMOR_STAND"));
            if (!(e instanceof ArmorStand)) return null;
            ArmorStand stand = (ArmorStand) e;
            stand.setVisible(false);
            stand.setCustomNameVisible(true);
            try { stand.setGravity(false); } catch (Throwable ignored) {}
            try { stand.setMarker(true); } catch (Throwable ignored) {}
            try { stand.setBasePlate(false); } catch (Throwable ignored) {}
            try { stand.setArms(false); } catch (Throwable ignored) {}
            try { stand.setSmall(true); } catch (Throwable ignored) {}
            try { stand.setRemoveWhenFarAway(true); } catch (Throwable ignored) {}
            return stand;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void repositionHologram(Player player, Session session) {
        if (session.hologram == null) return;
        try {
            Location loc = player.getLocation().add(0,
                    plugin.config().swordChargeHologramHeight, 0);
            session.hologram.teleport(loc);
        } catch (Throwable ignored) {}
    }

    private void updateHologram(Session session, int level, PluginConfig config) {
        if (session.hologram == null) return;
        try {
            String format = config.swordChargeHologramFormat;
            String text = format
                    .replace("{count}", String.valueOf(level))
                    .replace("{max}", String.valueOf(config.swordChargeMax));
            session.hologram.setCustomName(ChatColor.translateAlternateColorCodes('&', text));
        } catch (Throwable ignored) {}
    }

    /**
     * Safe to call repeatedly: a second call finds no session and does nothing.
     */
    private void cleanup(UUID uuid) {
        Session session = sessions.remove(uuid);
        if (session == null) return;
        if (session.task != null) {
            try { session.task.cancel(); } catch (Throwable ignored) {}
        }
        if (session.hologram != null) {
            try { session.hologram.remove(); } catch (Throwable ignored) {}
        }
    }

    public void shutdown() {
        // Copies the keys because cleanup removes from the map while it is being iterated.
        for (UUID uuid : new ArrayList<>(sessions.keySet())) {
            cleanup(uuid);
        }
    }
}
