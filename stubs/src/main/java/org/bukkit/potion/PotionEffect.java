// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.potion;

/** A potion effect: type, remaining duration in ticks and amplifier (0 = level I). */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
}
