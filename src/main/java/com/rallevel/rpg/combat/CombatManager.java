package com.rallevel.rpg.combat;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.config.PluginConfig;
import com.rallevel.rpg.item.ItemStats;
import com.rallevel.rpg.model.Element;
import com.rallevel.rpg.model.StatType;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.util.Compat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Damage formulas used in place of vanilla damage.
 *
 * OUTGOING: base weapon damage (per-weapon value, or bow base) + a
 * stat-based bonus (STR for melee, DEX for bows) + item atk + crit.
 * INCOMING: incoming damage reduced by percentage defence, with a
 * dodge chance.
 *
 * Defence uses a diminishing-returns curve so it never zeroes-out.
 */
public class CombatManager {

    private final RalleVelRPG plugin;
    private final Random rng = new Random();
    /** Re-entrancy guard: the skill system calls damage manually, and we
     *  must not run our own outgoing logic on those events. */
    private final Set<UUID> skillDamaging = new HashSet<>();

    private final Map<Material, Double> weaponBase = new HashMap<>();
    /**
     * Sentinel returned by computeIncoming for a dodge; real results are clamped to zero or more,
     * so -1 cannot collide with a damage value.
     */
    public static final double DODGED = -1;

    public CombatManager(RalleVelRPG plugin) {
        this.plugin = plugin;
        registerWeapons();
    }

    /** Adds a weapon base only if the running server has the material,
     *  so both old and new material names can be listed. */
    private void put(String name, double base) {
        // Material.valueOf throws IllegalArgumentException for a name the running server lacks;
        // swallowing it lets legacy and modern names share one list.
        try { weaponBase.put(Material.valueOf(name), base); }
        catch (IllegalArgumentException ignored) {}
    }

    private void registerWeapons() {
        put("WOOD_SWORD", 4);     put("WOODEN_SWORD", 4);
        put("STONE_SWORD", 6);
        put("GOLD_SWORD", 6);     put("GOLDEN_SWORD", 6);
        put("IRON_SWORD", 8);
        put("DIAMOND_SWORD", 11);
        put("NETHERITE_SWORD", 13);

        put("WOOD_AXE", 5);       put("WOODEN_AXE", 5);
        put("STONE_AXE", 7);
        put("GOLD_AXE", 7);       put("GOLDEN_AXE", 7);
        put("IRON_AXE", 10);
        put("DIAMOND_AXE", 13);
        put("NETHERITE_AXE", 15);

        put("TRIDENT", 9);
    }

    // ----- re-entrancy guard for the skill system -----

    public boolean isSkillDamaging(Entity e) {
        return skillDamaging.contains(e.getUniqueId());
    }

    /** Deals damage from skills manually — without passing through our own
     *  outgoing logic. NOTE: element multiplier IS applied! */
    public void dealSkillDamage(LivingEntity target, double amount, Player attacker, Element attackerElement) {
        UUID id = target.getUniqueId();

        // Apply element multiplier against the mob
        double finalAmount = amount;
        if (plugin.config().mobsEnabled && !(target instanceof Player)) {
            Element mobElement = plugin.mobs().dataFor(target).element;
            finalAmount *= plugin.mobs().elementMultiplier(attackerElement, mobElement);
        }

        // The target's UUID stays in the guard set only while target.damage runs, so onDealDamage
        // sees the resulting event as skill damage and leaves it alone.
        skillDamaging.add(id);
        try {
            target.damage(Math.max(0, finalAmount), attacker);
        } finally {
            skillDamaging.remove(id);
        }
        // The element effect applies even when the clamped damage was zero.
        applyElementEffect(target, attackerElement);
    }

    public void applyElementEffect(LivingEntity target, Element element) {
        if (element == null) return;
        switch (element) {
            // Keeps the longer of the existing burn and 60 ticks, so a hit never shortens a fire
            // already burning.
            case FIRE:    target.setFireTicks(Math.max(target.getFireTicks(), 60)); break;
            case DARK:    Compat.wither(target, 60, 0); break;
            case POISON:  Compat.poison(target, 80, 0); break;
            case ICE:     Compat.slow(target, 60, 1); break;
            default:      break;
        }
    }

    // ----- outgoing -----

    /** Base weapon damage: per-weapon value, or the bow's base damage. */
    public double weaponBase(ItemStack weapon) {
        if (weapon == null) return plugin.config().fistBaseDamage;
        Double v = weaponBase.get(weapon.getType());
        if (v != null) return v;
        // Bows are not in the weapon map; any other unlisted material counts as fists.
        if (weapon.getType() == Material.BOW) return plugin.config().bowBaseDamage;
        return plugin.config().fistBaseDamage;
    }

    /** Melee: base weapon + strength × scaling + item atk. */
    public double computeMeleeAttack(RpgPlayer player, ItemStack weapon, ItemStats.Bonuses item) {
        PluginConfig c = plugin.config();
        // Melee scaling, e.g. 10 STR with attackPerStrength 0.5 plus an iron sword gives 8 + 5 =
        // 13 before item atk.
        double scale = player.getEffective(StatType.STRENGTH, item) * c.attackPerStrength;
        return weaponBase(weapon)
                + scale
                + (item != null ? item.flatAttack : 0);
    }

    /** Bow: baseline + dexterity + item atk. */
    public double computeBowAttack(RpgPlayer player, ItemStats.Bonuses item) {
        PluginConfig c = plugin.config();
        double dex = player.getEffective(StatType.DEXTERITY, item);
        // Dexterity adds one damage point per point, with no config scaling, unlike strength.
        return c.bowBaseDamage
                + dex
                + (item != null ? item.flatAttack : 0);
    }

    public boolean rollCrit(RpgPlayer player, ItemStats.Bonuses item) {
        PluginConfig c = plugin.config();
        double dex = player.getEffective(StatType.DEXTERITY, item);
        double chance = c.critBase
                + dex * c.critPerDex
                + (item != null ? item.critChance : 0);
        // Only an upper cap; a negative sum simply never crits.
        chance = Math.min(chance, c.critCap);
        return rng.nextDouble() < chance;
    }

    public double critMultiplier() { return plugin.config().critMultiplier; }

    /**
     * Heals the player for a percentage of their outgoing damage.
     */
    public void applyLifesteal(RpgPlayer player, ItemStats.Bonuses item, double outgoingDamage, Player bukkit) {
        if (item == null || item.lifesteal <= 0) return;
        double heal = outgoingDamage * item.lifesteal;
        // Guards against a negative or zero outgoing damage yielding a non-positive heal.
        if (heal <= 0) return;

        player.healHp(heal);
        player.applyDisplayHealth(bukkit);
    }

    // ----- incoming -----

    public double dodgeChance(RpgPlayer player, ItemStats.Bonuses item) {
        PluginConfig c = plugin.config();
        double raw = player.getEffective(StatType.DEXTERITY, item) * c.dodgePerDex;
        return Math.min(raw, c.dodgeCap);
    }

    /** Vitality-based DEF (plus item flat DEF) →
     *  diminishing returns, capped at defMaxReduction. */
    public double defenseReduction(RpgPlayer player, ItemStats.Bonuses item) {
        PluginConfig c = plugin.config();
        double raw = player.getEffective(StatType.VITALITY, item) * c.defPerVitality
                + (item != null ? item.defense : 0);
        // Diminishing returns: raw 50 with defConstant 50 gives 0.5; raw 150 gives 0.75; never
        // reaches 1 for finite raw.
        double red = raw / (raw + c.defConstant);
        return Math.min(red, c.defMaxReduction);
    }

    /** @return damage after defence, or DODGED. */
    public double computeIncoming(double monsterDamage, RpgPlayer player,
                                  ItemStats.Bonuses item, boolean canDodge) {
        if (canDodge && rng.nextDouble() < dodgeChance(player, item)) return DODGED;
        // Clamped so a reduction above 1 from config cannot turn damage into healing or hit the
        // DODGED value.
        return Math.max(0, monsterDamage * (1 - defenseReduction(player, item)));
    }

    /** Small horizontal push away from the given position, with a fixed upward lift. */
    public void knockback(LivingEntity target, Vector attackerPos, double strength) {
        Vector dir = target.getLocation().toVector().subtract(attackerPos).setY(0);
        // Skips near-zero direction vectors, which normalize could not handle when target and
        // attacker share a position.
        if (dir.lengthSquared() < 1e-6) return;
        // The fixed 0.35 lift replaces the scaled vertical part, so strength only affects
        // horizontal push.
        dir.normalize().multiply(strength).setY(0.35);
        target.setVelocity(target.getVelocity().add(dir));
    }
}
