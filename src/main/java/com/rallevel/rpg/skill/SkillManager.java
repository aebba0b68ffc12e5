/*
 * Turns a player's request into a class skill cast, and separately into a soul blast.
 * castClassSkill checks the class, the cooldown and the SP (scaled by any dungeon role), then
 * perform picks one handler by class. Each handler finds mobs or allies through Targeting and
 * applies damage through CombatManager. SP, cooldown and the combat tag are charged only after the
 * handler returns true, so a fizzled cast costs nothing. unleashSoul needs a full soul meter, hits
 * every mob within a configured radius and then empties the meter. Both paths read gear bonuses
 * from the player's current equipment at cast time.
 */
package com.rallevel.rpg.skill;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.combat.CombatManager;
import com.rallevel.rpg.dungeon.DungeonClass;
import com.rallevel.rpg.dungeon.DungeonRun;
import com.rallevel.rpg.item.ItemStats;
import com.rallevel.rpg.model.Element;
import com.rallevel.rpg.model.RpgClass;
import com.rallevel.rpg.model.StatType;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.util.Compat;
import com.rallevel.rpg.util.Msg;
import com.rallevel.rpg.util.Targeting;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Class active skills — casting, cooldowns, SP cost — plus the soul unleash blast
 * (powered by the soul-charge system).
 *
 * <p>{@link #castClassSkill} casts the player's class skill. Dungeon roles can scale
 * the cost via {@code DungeonClass#spCostMultiplier}. Every skill deals element-typed
 * damage through {@link CombatManager}. Side effects use {@link Compat}.
 *
 * <p>Per-class behaviour is a switch over {@link RpgClass}; skill values live in config.
 *
 * <ul>
 *   <li>{@code WARRIOR}     — Whirlwind: AoE physical burst + knockback.</li>
 *   <li>{@code ARCHER}      — Arrow Volley: spread shot.</li>
 *   <li>{@code SORCERESS}   — Blaze: single-target fire nuke.</li>
 *   <li>{@code NINJA}       — Shadow Step: dash + AoE.</li>
 *   <li>{@code DRAGONUTE}   — Ground Slam: AoE + upward launch.</li>
 *   <li>{@code PRIESTESS}   — Heal: restores HP of the caster and nearby players.</li>
 *   <li>{@code DARK_WIZARD} — Dark Nova: AoE dark damage.</li>
 * </ul>
 */
public class SkillManager {

    private final RalleVelRPG plugin;
    /**
     * Taken from the plugin once, in the constructor, so the plugin has to create its combat
     * manager before it builds this object.
     */
    private final CombatManager combat;

    public SkillManager(RalleVelRPG plugin) {
        this.plugin = plugin;
        this.combat = plugin.combat();
    }

    /** Casts the player's class skill, checking cooldown and SP. */
    public void castClassSkill(Player player, RpgPlayer rpg) {
        if (!rpg.hasClass()) {
            Msg.send(player, plugin.messages().get("skill.cast_class_skill.1", "&cChoose a class first with &f/class&c."));
            Compat.error(player);
            return;
        }
        RpgClass cls = rpg.getRpgClass();
        String key = cls.name();
        // The cost starts as the configured integer (default 10) and can become fractional once a
        // role multiplier applies, e.g. 10 × 0.75 = 7.5.
        double cost = plugin.config().skillInt(key, "cost", 10);

        // Dungeon role can modify SP cost.
        DungeonRun run = plugin.dungeons().runOf(player.getUniqueId());
        // Either lookup can return null. Outside a dungeon, or inside one without a role, the base
        // cost stands unchanged.
        if (run != null) {
            DungeonClass role = run.roleOf(player.getUniqueId());
            if (role != null) cost *= role.spCostMultiplier(rpg.getRoleLevel(role));
        }

        long now = System.currentTimeMillis();
        // The cooldown is stored under the class name as an absolute expiry time in epoch
        // milliseconds. A cooldown that expires 2500 ms from now is shown as 2.5s.
        long cd = rpg.getCooldown(key);
        if (now < cd) {
            Msg.send(player, plugin.messages().get("skill.cast_class_skill.2", "&c{skill_name} &7is on cooldown (&f{secs}s&7).", "{skill_name}", cls.skillName(), "{secs}", String.format("%.1f", (cd - now) / 1000.0)));
            Compat.error(player);
            return;
        }
        // Max stats are recalculated from the gear held right now, so a weapon swap just before
        // casting is reflected in the caps, the SP check and the damage below.
        ItemStats.Bonuses bonuses = ItemStats.of(player);
        rpg.recalcMax(bonuses);
        // The 1e-6 tolerance keeps floating-point rounding in a scaled cost from rejecting a
        // player whose SP matches it. The message truncates the cost, so 7.5 is shown as 7.
        if (rpg.getCurrentSp() + 1e-6 < cost) {
            Msg.send(player, plugin.messages().get("skill.cast_class_skill.3", "&cNot enough SP. &7Need &b{cost} SP&7.", "{cost}", (int) cost));
            Compat.error(player);
            return;
        }

        // Nothing is spent before this point. Among the handlers, only Blaze can return false
        // (when no mob is in range); the default branch of the switch also returns false. Either
        // way the player loses no SP and gets no cooldown.
        boolean ok = perform(player, rpg, bonuses);
        if (!ok) return;

        rpg.spendSp(cost);
        // The cooldown is read from config as whole seconds and converted to milliseconds, so the
        // default of 6 gives an expiry of now + 6000.
        rpg.setCooldown(key, now + (long) (plugin.config().skillInt(key, "cooldown", 6) * 1000.0));
        rpg.tagCombat();
        Msg.send(player, plugin.messages().get("skill.cast_class_skill.4", "{color}\u2726 {skill_name} &7cast! &b-{cost} SP", "{color}", cls.color(), "{skill_name}", cls.skillName(), "{cost}", (int) cost));
    }

    /** Dispatches the per-class skill. Returns false if the cast fizzled (e.g. no target). */
    private boolean perform(Player p, RpgPlayer rpg, ItemStats.Bonuses b) {
        return switch (rpg.getRpgClass()) {
            case WARRIOR -> whirlwind(p, rpg, b);
            case ARCHER -> arrowVolley(p, rpg, b);
            case SORCERESS -> blaze(p, rpg, b);
            case NINJA -> shadowStep(p, rpg, b);
            case DRAGONUTE -> groundSlam(p, rpg, b);
            case PRIESTESS -> heal(p, rpg, b);
            case DARK_WIZARD -> darkNova(p, rpg, b);
            // Any class without a case here fizzles silently, and castClassSkill then charges
            // nothing.
            default -> false;
        };
    }

    private boolean whirlwind(Player p, RpgPlayer rpg, ItemStats.Bonuses b) {
        String k = "WARRIOR";
        double radius = plugin.config().skillDouble(k, "radius", 4.5);
        double mult = plugin.config().skillDouble(k, "damage-mult", 1.5);
        // Every target takes the same damage: the melee attack of the held item with the current
        // bonuses, times the multiplier. For example, 20 × 1.5 = 30.
        double base = combat.computeMeleeAttack(rpg, p.getInventory().getItemInHand(), b) * mult;
        List<LivingEntity> targets = Targeting.mobsAround(p, radius);
        // The knockback origin is taken once, before the loop, so each mob is pushed directly away
        // from where the caster stood.
        Vector origin = p.getLocation().toVector();
        for (LivingEntity t : targets) {
            combat.dealSkillDamage(t, base, p, Element.PHYSICAL);
            combat.knockback(t, origin, 0.6);
        }
        Compat.whoosh(p);
        return true;
    }

    private boolean arrowVolley(Player p, RpgPlayer rpg, ItemStats.Bonuses b) {
        String k = "ARCHER";
        int arrows = plugin.config().skillInt(k, "arrows", 5);
        double speed = plugin.config().skillDouble(k, "speed", 2.6);
        World w = p.getWorld();
        Location eye = p.getEyeLocation();
        Vector facing = eye.getDirection().normalize();
        double spreadDeg = 18;
        // The arrows fan out symmetrically around the facing direction, 18° apart. With 5 arrows
        // the start is -36, giving yaws of -36, -18, 0, 18 and 36.
        double start = -spreadDeg * (arrows - 1) / 2.0;
        for (int i = 0; i < arrows; i++) {
            double yaw = start + i * spreadDeg;
            // Clones are needed because Bukkit's Vector and Location methods change the object
            // they are called on. Without them, the shared facing direction and eye position would
            // drift from one arrow to the next.
            Vector dir = Targeting.rotateY(facing.clone(), yaw);
            // Each arrow spawns 0.6 blocks ahead of the eye along its own direction. This handler
            // calls no damage method itself and returns true whether or not any arrow hits.
            Arrow a = w.spawnArrow(eye.clone().add(dir.clone().multiply(0.6)), dir, (float) speed, 1f);
            a.setShooter(p);
            a.setCritical(true);
        }
        Compat.bow(p);
        return true;
    }

    private boolean blaze(Player p, RpgPlayer rpg, ItemStats.Bonuses b) {
        String k = "SORCERESS";
        double range = plugin.config().skillDouble(k, "range", 18);
        double base = plugin.config().skillDouble(k, "base-damage", 10);
        double intMult = plugin.config().skillDouble(k, "int-mult", 1.5);

        // A target in line of sight is tried first. Otherwise the loop below takes the closest mob
        // by squared distance, so the skill fizzles only when no mob at all is within range.
        LivingEntity target = Targeting.nearestInSight(p, range, 30);
        if (target == null) {
            // fallback: nearest by distance regardless of LOS
            List<LivingEntity> anyNearby = Targeting.mobsAround(p, range);
            double best = Double.MAX_VALUE;
            for (LivingEntity le : anyNearby) {
                double d = le.getLocation().distanceSquared(p.getLocation());
                if (d < best) { best = d; target = le; }
            }
        }
        if (target == null) {
            Msg.send(p, plugin.messages().get("skill.blaze.1", "&7No target in range for &cBlaze&7."));
            Compat.error(p);
            return false;
        }
        // For example, base 10 plus INT 20 × 1.5 gives 40 fire damage.
        double dmg = base + rpg.getEffective(StatType.INTELLIGENCE, b) * intMult;
        combat.dealSkillDamage(target, dmg, p, Element.FIRE);
        Compat.fire(p);
        return true;
    }

    private boolean shadowStep(Player p, RpgPlayer rpg, ItemStats.Bonuses b) {
        double radius = plugin.config().skillDouble("NINJA", "radius", 3.5);
        // quick dash forward
        Vector dash = p.getEyeLocation().getDirection().normalize().multiply(1.5);
        // The vertical component is raised to at least 0.35, so a level or downward dash still
        // lifts the player. An upward aim keeps its steeper climb.
        dash.setY(Math.max(0.35, dash.getY()));
        p.setVelocity(dash);
        Compat.speed(p, 60, 1);
        Compat.invisibility(p, 40, 0);
        // AoE around the caster
        double base = rpg.getEffective(StatType.STRENGTH, b) + rpg.getEffective(StatType.DEXTERITY, b) * 0.5;
        Vector o = p.getLocation().toVector();
        for (LivingEntity t : Targeting.mobsAround(p, radius)) {
            combat.dealSkillDamage(t, base, p, rpg.getRpgClass().element());
            combat.knockback(t, o, 0.4);
        }
        Compat.whoosh(p);
        return true;
    }

    private boolean groundSlam(Player p, RpgPlayer rpg, ItemStats.Bonuses b) {
        String k = "DRAGONUTE";
        double radius = plugin.config().skillDouble(k, "radius", 5.0);
        double mult = plugin.config().skillDouble(k, "damage-mult", 1.4);
        double base = combat.computeMeleeAttack(rpg, p.getInventory().getItemInHand(), b) * mult;
        for (LivingEntity t : Targeting.mobsAround(p, radius)) {
            combat.dealSkillDamage(t, base, p, rpg.getRpgClass().element());
            // The upward 0.7 is added to the target's existing velocity rather than replacing it,
            // so any horizontal motion is kept.
            t.setVelocity(t.getVelocity().add(new Vector(0, 0.7, 0)));
        }
        Compat.resistance(p, 100, 1);
        Compat.explode(p);
        return true;
    }

    private boolean heal(Player p, RpgPlayer rpg, ItemStats.Bonuses b) {
        String k = "PRIESTESS";
        double radius = plugin.config().skillDouble(k, "radius", 6.0);
        double baseHeal = plugin.config().skillDouble(k, "base-heal", 15);
        double intMult = plugin.config().skillDouble(k, "int-mult", 2.0);
        // The caster and each ally get the same amount. For example, 15 + INT 10 × 2 = 35.
        double amount = baseHeal + rpg.getEffective(StatType.INTELLIGENCE, b) * intMult;
        // Heal the caster
        rpg.healHp(amount);
        // Called after every healHp so that the shown health follows the RPG HP change.
        rpg.applyDisplayHealth(p);
        Compat.regeneration(p, 100, 1);
        // Heal nearby allies
        for (Player ally : Targeting.playersAround(p, radius)) {
            RpgPlayer r = plugin.players().getCached(ally.getUniqueId());
            // Allies who are not cached, or who have no class, are skipped and get no message.
            if (r == null || !r.hasClass()) continue;
            r.healHp(amount);
            r.applyDisplayHealth(ally);
            Compat.regeneration(ally, 100, 0);
            Msg.send(ally, plugin.messages().get("skill.heal.1", "&aYou were healed by &f{name}&a.", "{name}", p.getName()));
        }
        Compat.heal(p);
        return true;
    }

    private boolean darkNova(Player p, RpgPlayer rpg, ItemStats.Bonuses b) {
        String k = "DARK_WIZARD";
        double radius = plugin.config().skillDouble(k, "radius", 6.0);
        double base = plugin.config().skillDouble(k, "base-damage", 12);
        double intMult = plugin.config().skillDouble(k, "int-mult", 2.0);
        // For example, 12 + INT 15 × 2 = 42 dark damage to each mob in the radius.
        double dmg = base + rpg.getEffective(StatType.INTELLIGENCE, b) * intMult;
        for (LivingEntity t : Targeting.mobsAround(p, radius)) {
            combat.dealSkillDamage(t, dmg, p, Element.DARK);
        }
        Compat.magic(p);
        Compat.explode(p);
        return true;
    }

    // ================================================================ Soul unleash

    /** Consumes the full soul meter to deliver a wide, element-typed blast. */
    public void unleashSoul(Player player, RpgPlayer rpg) {
        if (!rpg.hasClass()) {
            Msg.send(player, plugin.messages().get("skill.unleash_soul.1", "&cChoose a class first with &f/class&c."));
            Compat.error(player);
            return;
        }
        int max = plugin.config().soulMax;
        // The cast is blocked until the charge reaches the configured maximum. A charge of 45 out
        // of 60 is shown as 75%.
        if (rpg.getSoulCharge() < max) {
            int pct = (int) Math.round(100.0 * rpg.getSoulCharge() / max);
            Msg.send(player, plugin.messages().get("skill.unleash_soul.2", "&dSoul not ready: &f{pct}%&7. Defeat enemies to charge it.", "{pct}", pct));
            Compat.error(player);
            return;
        }
        // Bonuses come from the gear held now. Unlike castClassSkill, this path does not
        // recalculate the player's max stats.
        ItemStats.Bonuses b = ItemStats.of(player);
        double intel = rpg.getEffective(StatType.INTELLIGENCE, b);
        double base = plugin.config().soulBaseDamage + intel * plugin.config().soulPerInt;
        double radius = plugin.config().soulRadius;
        Element el = rpg.getRpgClass().element();
        // Classes whose element is PHYSICAL blast with LIGHT instead, so the soul blast is never
        // physical.
        if (el == Element.PHYSICAL) el = Element.LIGHT;

        int hit = 0;
        for (LivingEntity t : Targeting.mobsAround(player, radius)) {
            combat.dealSkillDamage(t, base, player, el);
            combat.knockback(t, player.getLocation().toVector(), 0.8);
            hit++;
        }
        // The meter is emptied even when no mob was hit. The message reports the damage per target
        // truncated to an integer.
        rpg.setSoulCharge(0);
        rpg.tagCombat();
        Compat.explode(player);
        Compat.magic(player);
        Msg.send(player, plugin.messages().get("skill.unleash_soul.3", "&5&l\u2604 SOUL UNLEASHED! {colored} &7blast hit &f{hits} &7enemies for &c{dmg} &7each.", "{colored}", el.colored(), "{hits}", hit, "{dmg}", (int) base));
    }
}
