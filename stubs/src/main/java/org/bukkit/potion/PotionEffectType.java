// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

/** Kinds of potion effect, looked up by name. */
public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    /**
     * Only these seventeen types exist here. Any other effect name the game knows gives null from
     * getByName and is absent from values().
     */
    public static final PotionEffectType SPEED = make("SPEED");
    public static final PotionEffectType SLOWNESS = make("SLOWNESS");
    public static final PotionEffectType HASTE = make("HASTE");
    public static final PotionEffectType STRENGTH = make("STRENGTH");
    public static final PotionEffectType INSTANT_HEALTH = make("INSTANT_HEALTH");
    public static final PotionEffectType JUMP_BOOST = make("JUMP_BOOST");
    public static final PotionEffectType REGENERATION = make("REGENERATION");
    public static final PotionEffectType RESISTANCE = make("RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = make("FIRE_RESISTANCE");
    public static final PotionEffectType INVISIBILITY = make("INVISIBILITY");
    public static final PotionEffectType BLINDNESS = make("BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = make("NIGHT_VISION");
    public static final PotionEffectType WEAKNESS = make("WEAKNESS");
    public static final PotionEffectType POISON = make("POISON");
    public static final PotionEffectType WITHER = make("WITHER");
    public static final PotionEffectType ABSORPTION = make("ABSORPTION");
    public static final PotionEffectType GLOWING = make("GLOWING");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    private static PotionEffectType make(String name) {
        PotionEffectType t = new PotionEffectType(name);
        BY_NAME.put(name, t);
        return t;
    }

    public String getName() { return name; }

    /** The type of that name, or null. */
    public static PotionEffectType getByName(String name) { return name == null ? null : BY_NAME.get(name.toUpperCase()); }

    public static PotionEffectType[] values() { return BY_NAME.values().toArray(new PotionEffectType[0]); }

    @Override
    public String toString() { return name; }
}
