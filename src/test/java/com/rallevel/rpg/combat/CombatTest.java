package com.rallevel.rpg.combat;

import com.rallevel.rpg.PluginTest;
import com.rallevel.rpg.config.PluginConfig;
import com.rallevel.rpg.item.ItemStats;
import com.rallevel.rpg.mob.MobManager;
import com.rallevel.rpg.mob.MobTier;
import com.rallevel.rpg.model.Affix;
import com.rallevel.rpg.model.Element;
import com.rallevel.rpg.player.RpgPlayer;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 10: the plug-in's damage dealt and taken, and the formulas and caps it rests on. */
class CombatTest extends PluginTest {

    /** No crit, no dodge, physical mobs at a level fixed by distance; a Warrior has 15 STR, DEX and VIT. */
    @Override
    protected String settings() {
        // Zero crit and dodge make every hit deterministic. Zero jitter and element chance fix
        // each mob's level and keep it physical.
        return "crit:\n  base-chance: 0\n  per-dexterity: 0\ndodge:\n  cap: 0\n"
                + "mobs:\n  level-jitter: 0\n  element-chance: 0\n  hp-per-level: 1\n  damage-per-level: 0\n";
    }

    /** Spawns a monster 1000 blocks out (level 7, 160 HP or more) and returns its id. */
    private int zombie() {
        String out = run("spawn ZOMBIE 1000 64 0");
        // The greedy pattern drops everything up to the last " with id ", leaving only the number.
        return Integer.parseInt(out.trim().replaceAll(".* with id ", ""));
    }

    private LivingEntity entity(int id) {
        return (LivingEntity) Bukkit.getWorld("world").getEntityById(id);
    }

    private static ItemStack withLore(Material type, String... lore) {
        ItemStack s = new ItemStack(type);
        ItemMeta m = s.getItemMeta();
        m.setLore(List.of(lore));
        s.setItemMeta(m);
        return s;
    }

    @Test
    void meleeBowHurtAndRegen() {
        run("join Steve", "Steve /class warrior", "give Steve IRON_SWORD", "give Steve BOW");
        int z = zombie();
        String out = run("attack Steve " + z, "hold Steve 1", "shoot Steve " + z);
        assertTrue(out.contains("Steve hits " + z + " for 23.0,"), out);   // iron sword 8 + STR 15
        assertTrue(out.contains(" hits " + z + " for 21.0,"), out);        // bow 6 + DEX 15
        // A hit of another cause (a sweep, thorns) keeps its vanilla amount.
        double hp = entity(z).getHealth();
        // Amount 1 with cause CUSTOM must lower health by exactly 1.
        entity(z).applyDamage(new EntityDamageByEntityEvent(Bukkit.getPlayerExact("Steve"), entity(z), DamageCause.CUSTOM, 1));
        assertEquals(hp - 1, entity(z).getHealth(), 1e-9);

        MobTier tier = plugin.mobs().dataFor(entity(z)).tier;
        out = run("hurt " + z + " Steve", "regen Steve 5");
        // The hit lands on the RPG bar (45 HP), after 15 / (15 + 100) defence; vanilla damage is cancelled.
        double taken = 4 * tier.damageMultiplier() * (1 - 15 / 115.0);
        assertEquals(45 - taken, rpg("Steve").getCurrentHp(), 1e-9);
        assertTrue(out.contains(z + " hits Steve: cancelled"), out);
        assertTrue(out.contains("Steve regains nothing: cancelled"), out);
    }

    @Test
    void critIsCappedItemCritCountsAndLifestealHeals() {
        run("join Steve", "Steve /class warrior", "give Steve IRON_SWORD");
        int z = zombie();
        PluginConfig c = plugin.config();
        // Changes the live config. Each test starts a new server, so the change does not leak into
        // other tests.
        c.critBase = 1;
        // A cap of 0 leaves the hit at its base 23.
        c.critCap = 0;   // a sure crit capped to nothing
        assertTrue(run("attack Steve " + z).contains("for 23.0,"));
        c.critCap = 1;
        // With the cap at 1 every hit crits, and a crit doubles 23 to 46.
        assertTrue(run("attack Steve " + z).contains("for 46.0,"));

        // With no base chance, 100% crit on the held item crits, and 50% life steal heals half the hit.
        c.critBase = 0;
        Bukkit.getPlayerExact("Steve").getInventory().setItemInHand(withLore(Material.IRON_SWORD,
                Affix.CRIT.render(100), Affix.LIFESTEAL.render(50)));
        rpg("Steve").setCurrentHp(10);
        assertTrue(run("attack Steve " + z).contains("for 46.0,"));
        // 10 HP + 46 × 0.5 life steal = 33.
        assertEquals(33, rpg("Steve").getCurrentHp(), 1e-9);
    }

    @Test
    void dodgeCapAndDefenceDiminishingReturns() {
        run("join Steve", "Steve /class warrior");
        RpgPlayer rp = rpg("Steve");
        CombatManager combat = plugin.combat();
        PluginConfig c = plugin.config();
        c.dodgePerDex = 1;                       // 15 DEX would be 1500%
        c.dodgeCap = 0.6;
        assertEquals(0.6, combat.dodgeChance(rp, null), 1e-9);
        c.dodgeCap = 1;
        // With cap 1 and 1500% chance the hit is always dodged.
        assertEquals(CombatManager.DODGED, combat.computeIncoming(10, rp, null, true));
        // 10 × 100 / 115 ≈ 8.70.
        assertEquals(10 * (1 - 15 / 115.0), combat.computeIncoming(10, rp, null, false), 1e-9);
        int z = zombie();
        assertTrue(run("hurt " + z + " Steve").contains("cancelled"));
        assertEquals(45, rp.getCurrentHp());     // dodged: no HP lost

        // raw DEF = 15 VIT + item defence; raw / (raw + 100), capped at 0.85.
        ItemStats.Bonuses item = new ItemStats.Bonuses();
        item.defense = 85;
        // Raw DEF 15 + 85 = 100, and 100 / 200 = 0.5.
        assertEquals(0.5, combat.defenseReduction(rp, item), 1e-9);
        item.defense = 100000;
        // 100015 / 100115 is near 1, so the result is the 0.85 cap.
        assertEquals(0.85, combat.defenseReduction(rp, item), 1e-9);
        // 100 × (1 − 0.85) = 15.
        assertEquals(15, combat.computeIncoming(100, rp, item, false), 1e-9);
    }

    @Test
    void elementMultipliers() {
        MobManager mobs = plugin.mobs();
        assertEquals(1.5, mobs.elementMultiplier(Element.FIRE, Element.ICE));
        assertEquals(0.7, mobs.elementMultiplier(Element.ICE, Element.FIRE));
        assertEquals(1.0, mobs.elementMultiplier(Element.FIRE, Element.LIGHT));

        // A Sorceress (fire) punches for fist 1 + STR 9: 1.5x on an ice mob, 0.7x on a thunder one.
        run("join Sia", "Sia /class sorceress");
        int ice = zombie(), thunder = zombie();
        // Sets the element, level and tier directly instead of relying on spawn rolls.
        mobs.applyExplicit(entity(ice), 7, Element.ICE, MobTier.NORMAL, null);
        mobs.applyExplicit(entity(thunder), 7, Element.THUNDER, MobTier.NORMAL, null);
        String out = run("attack Sia " + ice, "attack Sia " + thunder);
        // (1 + 9) × 1.5 = 15.
        assertTrue(out.contains("hits " + ice + " for 15.0,"), out);
        // (1 + 9) × 0.7 = 7.
        assertTrue(out.contains("hits " + thunder + " for 7.0,"), out);
        assertTrue(entity(ice).getFireTicks() > 0, "a fire class sets the target burning");
    }
}
