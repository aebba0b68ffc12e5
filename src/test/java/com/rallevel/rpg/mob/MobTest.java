package com.rallevel.rpg.mob;

import com.rallevel.rpg.PluginTest;
import com.rallevel.rpg.config.PluginConfig;
import com.rallevel.rpg.model.Element;

import java.util.Locale;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 12: mob level, tier and element on natural spawn; the level-by-distance and tier rules. */
class MobTest extends PluginTest {

    /** One level per 100 blocks with no jitter, physical mobs, a nameplate on every tier, and no dodge. */
    @Override
    protected String settings() {
        return "mobs:\n  level-jitter: 0\n  blocks-per-level: 100\n  element-chance: 0\n"
                + "  name-normal-mobs: true\n  names-always-visible: true\ndodge:\n  cap: 0\n";
    }

    private World world() { return Bukkit.getWorld("world"); }

    private LivingEntity spawn(String type, int x) {
        String out = run("spawn " + type + " " + x + " 64 0");
        return (LivingEntity) world().getEntityById(Integer.parseInt(out.trim().replaceAll(".* with id ", "")));
    }

    @Test
    void naturalSpawnGetsLevelNameplateHealthAndDamage() {
        run("join Steve", "Steve /class warrior");
        LivingEntity z = spawn("ZOMBIE", 450);
        String out = run("entities");                  // listed before dataFor, which would roll an unlevelled mob
        MobManager.MobData d = plugin.mobs().dataFor(z);
        // 450 blocks out at 100 blocks per level gives level 5. The 1.45 below is 1 + 5 x 0.09.
        assertEquals(5, d.level);
        assertEquals(Element.PHYSICAL, d.element);
        // 20 HP x (1 + 5 x 0.09) x the tier's HP multiplier; the tier title shows on named tiers.
        double hp = 20 * 1.45 * d.tier.hpMultiplier();
        String name = "[Lv5] " + (d.tier.isNamed() ? d.tier.title() + " " : "") + "Zombie";
        assertTrue(out.contains(String.format(Locale.ROOT, "%d ZOMBIE \"%s\" %.1f/%.1f", z.getEntityId(), name, hp, hp)), out);

        // It hits for (4 + 5 x 0.85) x the tier's damage multiplier, less the Warrior's 15 / 115 defence.
        run("hurt " + z.getEntityId() + " Steve");
        // 45 is the Warrior's full HP, and 8.25 is 4 + 5 x 0.85.
        assertEquals(45 - 8.25 * d.tier.damageMultiplier() * (1 - 15 / 115.0), rpg("Steve").getCurrentHp(), 1e-9);
    }

    @Test
    void onlyMonstersAreLevelledAndElementsRoll() {
        PluginConfig c = plugin.config();
        LivingEntity cow = spawn("COW", 450);
        // A cow is not a monster, so it keeps no nameplate and its vanilla 10 HP.
        assertNull(cow.getCustomName());
        assertEquals(10, cow.getMaxHealth());
        // With hostile-only off, passive mobs are levelled by distance too.
        c.mobHostileOnly = false;
        assertEquals(5, plugin.mobs().dataFor(spawn("COW", 450)).level);
        // An element chance of 1 always rolls an element other than physical.
        c.mobElementChance = 1;
        assertNotEquals(Element.PHYSICAL, plugin.mobs().dataFor(spawn("ZOMBIE", 450)).element);
        // With mobs disabled a natural spawn is left as vanilla: no name and 20 HP.
        c.mobsEnabled = false;
        LivingEntity plain = spawn("ZOMBIE", 450);
        assertNull(plain.getCustomName());
        assertEquals(20, plain.getMaxHealth());
        // Unstamped but still scaled, as after a chunk reload: scaled again from 20 HP, at the same share.
        plain.setMaxHealth(80);
        plain.setHealth(40);
        MobManager.MobData d = plugin.mobs().dataFor(plain);
        assertEquals(20 * 1.45 * d.tier.hpMultiplier(), plain.getMaxHealth(), 1e-9);
        // Health was 40 of 80, so it stays at half of the rescaled maximum.
        assertEquals(plain.getMaxHealth() / 2, plain.getHealth(), 1e-9);
    }

    @Test
    void levelByDistanceIsClamped() {
        MobManager mobs = plugin.mobs();
        PluginConfig c = plugin.config();
        // The origin is level 1. Distance counts in any direction, and 99999 blocks is clamped at
        // the default maximum of 100.
        assertEquals(1, mobs.levelForLocation(new Location(world(), 0, 64, 0)));
        assertEquals(5, mobs.levelForLocation(new Location(world(), 0, 64, -499)));
        assertEquals(100, mobs.levelForLocation(new Location(world(), 99999, 64, 0)));
        c.mobMinLevel = 3;
        c.mobMaxLevel = 6;
        assertEquals(3, mobs.levelForLocation(new Location(world(), 0, 64, 0)));
        assertEquals(6, mobs.levelForLocation(new Location(world(), 900, 64, 0)));
        c.mobBlocksPerLevel = 0;                     // read as one block per level
        assertEquals(5, mobs.levelForLocation(new Location(world(), 2, 64, 0)));
    }

    @Test
    void tierRollsHigherWithDepthAndScalesStats() {
        // Weights at the surface: 820 / 140 / 35 / 5; at full depth: 533 / 385 / 96 / 14.
        Random at700 = new Random() { @Override public int nextInt(int bound) { return 700; } };
        Random top = new Random() { @Override public int nextInt(int bound) { return bound - 1; } };
        // 700 falls inside NORMAL's 820 at the surface but past its 533 at full depth, so it lands
        // in ELITE. bound - 1 always lands in the last bucket, BOSS.
        assertEquals(MobTier.NORMAL, MobTier.roll(at700, 0));
        assertEquals(MobTier.ELITE, MobTier.roll(at700, 1));
        assertEquals(MobTier.BOSS, MobTier.roll(top, 0));

        MobManager mobs = plugin.mobs();
        mobs.beginInternalSpawn();                    // stamped below, as custom and dungeon mobs are
        LivingEntity z = spawn("ZOMBIE", 0);
        mobs.endInternalSpawn();
        MobManager.MobData boss = mobs.applyExplicit(z, 10, Element.PHYSICAL, MobTier.BOSS, null);
        // 1.9 is 1 + 10 x 0.09. 9 and 2.5 are the boss's HP and damage multipliers.
        assertEquals(20 * 1.9 * 9, z.getMaxHealth(), 1e-9);
        assertEquals((4 + 10 * 0.85) * 2.5, mobs.attackDamage(boss), 1e-9);
        assertEquals(336, mobs.xpReward(boss, 10));    // 10 x (1 + 10 x 0.18) x 12
        // A base reward of 0 still grants at least 1 XP.
        assertEquals(1, mobs.xpReward(boss, 0));
        assertNotNull(mobs.rollLoot(boss));           // a boss always drops at multiplier 1
        mobs.applyExplicit(z, 100, Element.PHYSICAL, MobTier.BOSS, null);
        assertEquals(800, z.getMaxHealth());          // capped at mobs.max-health
        // A drop multiplier of 0 stops even a boss from dropping.
        plugin.config().mobDropMultiplier = 0;
        assertNull(mobs.rollLoot(boss));
    }
}
