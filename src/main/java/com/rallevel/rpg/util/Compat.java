package com.rallevel.rpg.util;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * API compatibility helpers for spanning legacy and renamed enum names across
 * server versions. Resolve names lazily and fail soft so a missing symbol never throws.
 */
public final class Compat {

    private Compat() {}

    /** Play a sound by trying a list of names (legacy names first, newer fallback). */
    public static void sound(Player p, float vol, float pitch, String... names) {
        if (p == null) return;
        Location loc = p.getLocation();
        // Names are tried in the given order; the first that exists on this server is played and
        // the rest are ignored.
        for (String n : names) {
            try {
                Sound s = Sound.valueOf(n);
                p.playSound(loc, s, vol, pitch);
                return;
            } catch (IllegalArgumentException ignored) {
                // try the next name
            }
        }
    }

    public static void levelUp(Player p) {
        sound(p, 1f, 1f, "LEVEL_UP", "ENTITY_PLAYER_LEVELUP");
    }

    public static void orb(Player p) {
        sound(p, 0.6f, 1.4f, "ORB_PICKUP", "ENTITY_EXPERIENCE_ORB_PICKUP");
    }

    public static void explode(Player p) {
        sound(p, 1f, 1f, "EXPLODE", "ENTITY_GENERIC_EXPLODE");
    }

    public static void hurt(Player p) {
        sound(p, 1f, 1f, "HURT_FLESH", "ENTITY_PLAYER_HURT");
    }

    public static void fire(Player p) {
        sound(p, 1f, 1f, "FIRE_IGNITE", "ITEM_FLINTANDSTEEL_USE", "ITEM_FIRECHARGE_USE");
    }

    public static void bow(Player p) {
        sound(p, 1f, 1.1f, "SHOOT_ARROW", "ENTITY_ARROW_SHOOT");
    }

    public static void magic(Player p) {
        sound(p, 0.8f, 1.4f, "PORTAL_TRAVEL", "BLOCK_PORTAL_TRAVEL", "ENTITY_ILLUSION_ILLAGER_CAST_SPELL");
    }

    public static void heal(Player p) {
        // Same sound as levelUp, made distinct only by its higher pitch of 1.6.
        sound(p, 1f, 1.6f, "LEVEL_UP", "ENTITY_PLAYER_LEVELUP");
    }

    public static void error(Player p) {
        sound(p, 0.7f, 0.8f, "NOTE_BASS", "BLOCK_NOTE_BASS", "BLOCK_NOTE_BLOCK_BASS");
    }

    /** Resolve a potion effect type by trying a list of names in order. */
    public static PotionEffectType potion(String... names) {
        for (String n : names) {
            try {
                PotionEffectType t = PotionEffectType.getByName(n);
                // getByName returns null for unknown names, while Throwable also covers servers
                // where the lookup itself fails.
                if (t != null) return t;
            } catch (Throwable ignored) {
                // try the next name
            }
        }
        // Null when no name resolves; callers such as applyPotion treat that as "do nothing".
        return null;
    }

    /** Apply a potion effect by trying a list of names; fails soft if none resolve. */
    public static void applyPotion(LivingEntity target, int ticks, int amplifier, String... names) {
        PotionEffectType t = potion(names);
        if (t == null || target == null) return;
        try {
            // The true argument asks for the effect to replace an existing one of the same type.
            target.addPotionEffect(new PotionEffect(t, ticks, amplifier), true);
        } catch (Throwable ignored) {
            // never let a cosmetic effect break gameplay
        }
    }

    public static void slow(LivingEntity t, int ticks, int amp) {
        applyPotion(t, ticks, amp, "SLOW", "SLOWNESS");
    }

    public static void resistance(LivingEntity t, int ticks, int amp) {
        applyPotion(t, ticks, amp, "DAMAGE_RESISTANCE", "RESISTANCE");
    }

    public static void speed(LivingEntity t, int ticks, int amp) {
        applyPotion(t, ticks, amp, "SPEED");
    }

    public static void invisibility(LivingEntity t, int ticks, int amp) {
        applyPotion(t, ticks, amp, "INVISIBILITY");
    }

    public static void regeneration(LivingEntity t, int ticks, int amp) {
        applyPotion(t, ticks, amp, "REGENERATION");
    }

    public static void poison(LivingEntity t, int ticks, int amp) {
        applyPotion(t, ticks, amp, "POISON");
    }

    public static void wither(LivingEntity t, int ticks, int amp) {
        applyPotion(t, ticks, amp, "WITHER");
    }

    public static void whoosh(Player p) {
        sound(p, 0.8f, 1.2f, "ARROW_HIT", "ENTITY_ARROW_HIT", "ENTITY_PLAYER_ATTACK_SWEEP");
    }
}
