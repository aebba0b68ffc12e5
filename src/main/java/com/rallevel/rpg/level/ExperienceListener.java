package com.rallevel.rpg.level;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.mob.MobManager;
import com.rallevel.rpg.mob.custom.CustomMob;
import com.rallevel.rpg.player.RpgPlayer;

import org.bukkit.ChatColor;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Intercepts vanilla experience behaviour for RPG players.
 * <p>
 * The rule: once a player has chosen a class, XP orbs no longer grow the
 * vanilla XP bar — instead, killing mobs grants custom experience. We enforce
 * this by:
 * <ol>
 *   <li>Zeroing the dropped orb value on EntityDeathEvent (so vanilla XP is
 *       not earned through killing).</li>
 *   <li>Adding the configured per-mob XP to the RPG leveling manager.</li>
 *   <li>Forbidding any stray PlayerExpChangeEvent from touching the XP bar
 *       (zeroing the amount for classed players).</li>
 * </ol>
 */
public class ExperienceListener implements Listener {

    private final RalleVelRPG plugin;

    public ExperienceListener(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at MONITOR so earlier handlers have already settled the event; ignoreCancelled skips
     * deaths another plugin cancelled. It still edits drops and dropped XP here.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity dying = event.getEntity();
        // Player deaths never grant RPG XP or loot, and their vanilla orb drop is left untouched.
        if (dying instanceof Player) {
            return;
        }

        Player killer = dying.getKiller();
        // Environmental deaths have no killer; vanilla XP orbs still drop in that case.
        if (killer == null) {
            return;
        }

        RpgPlayer rpg = plugin.players().get(killer);
        // Players without a class keep vanilla XP: the orb value is only zeroed further down,
        // after this check passes.
        if (!rpg.hasClass()) {
            return;
        }

        // Per-type XP from config, falling back to defaultMobXp for types that are not listed.
        int amount = plugin.config().mobXp.getOrDefault(dying.getType(), plugin.config().defaultMobXp);
        CustomMob customDef = plugin.customMobs().definitionOf(dying);
        // A custom XP of zero or less counts as "no override", so the configured value is kept.
        boolean hasCustomXp = customDef != null && customDef.xp() > 0;
        if (hasCustomXp) {
            amount = customDef.xp();
        }

        // Scale + roll loot for monsters managed by MobManager.
        if (plugin.config().mobsEnabled && plugin.mobs().isMonster(dying)) {
            MobManager.MobData data = plugin.mobs().dataFor(dying);
            // Custom mobs give their own fixed XP, never level-scaled; other
            // mobs scale up by their level and tier.
            if (!hasCustomXp) {
                // Level/tier scaling never yields less than 1 XP, even when the configured base is
                // 0.
                amount = plugin.mobs().xpReward(data, amount);
            }
            ItemStack loot = plugin.mobs().rollLoot(data);
            if (loot != null) {
                event.getDrops().add(loot);
            }
            // Only named tiers are announced; loot is passed so the message can note that
            // something dropped.
            plugin.mobs().announceKill(killer, data, loot);
            // Separate per-kill item rolls — either kind may drop
            // independently of the generic loot roll above.
            ItemStack named = plugin.namedItems().rollForKill(data.tier);
            if (named != null) {
                event.getDrops().add(named);
                killer.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "A legendary item dropped!");
            }
            ItemStack edible = plugin.edibles().rollForKill(data.tier);
            if (edible != null) {
                event.getDrops().add(edible);
            }
        }

        // Replace vanilla XP entirely.
        plugin.levels().addXp(killer, rpg, amount);
        // Killing things also powers the class Soul-Charge meter.
        rpg.addSoulCharge(plugin.config().soulChargePerKill, plugin.config().soulMax);
        // Zeroed last, and only for classed killers, so the RPG XP above stands in for the vanilla
        // orbs.
        event.setDroppedExp(0);
    }

    /**
     * ignoreCancelled is not set, so the amount is zeroed even if another handler cancelled the
     * event.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onExpChange(PlayerExpChangeEvent event) {
        // Lock out the XP bar for classed players: we always zero the amount
        // so the vanilla bar never grows from orbs or other sources.
        RpgPlayer rpg = plugin.players().getCached(event.getPlayer().getUniqueId());
        if (rpg == null || !rpg.hasClass()) {
            return;
        }
        event.setAmount(0);
    }
}
