/*
 * Builds nameplate text for dungeon mobs: a random themed base name picked by floor id, then a
 * coloured level tag and tier title. randomName draws from namePool using one shared Random, and
 * displayName combines a base name with rankTitle and rankColor. The class is a static utility
 * with no state apart from the generator.
 */
package com.rallevel.rpg.dungeon;

import com.rallevel.rpg.mob.MobTier;

import java.util.Random;

import org.bukkit.ChatColor;

/**
 * Themed name pools for the Catacombs' mobs per floor, plus nameplate formatting.
 */
public final class DungeonMobs {

    /**
     * One shared generator serves every call to randomName.
     */
    private static final Random RNG = new Random();

    /** Title word shown before a mob's name for its tier; empty for tiers without one. */
    public static String rankTitle(final MobTier tier) {
        // ELITE, CHAMPION and BOSS tiers get a title; every other tier gets an empty string, which
        // displayName skips.
        switch (tier) {
            case ELITE:
                return "Greater";
            case CHAMPION:
                return "Dread";
            case BOSS:
                return "Warden";
            default:
                return "";
        }
    }

    /**
     * Tiers without a title return gray, but displayName does not use that color because it skips
     * an empty title.
     */
    public static ChatColor rankColor(final MobTier tier) {
        switch (tier) {
            case ELITE:
                return ChatColor.GREEN;
            case CHAMPION:
                return ChatColor.GOLD;
            case BOSS:
                return ChatColor.DARK_RED;
            default:
                return ChatColor.GRAY;
        }
    }

    /** Name pool for a floor: 4 themed names, chosen by the floor id prefix. */
    public static String[] namePool(final String floorId) {
        // The match ignores case and checks the prefixes in order, so the first match wins; an id
        // like F12 takes the F1 pool. A null or unmatched id falls through to the generic pool.
        String f = floorId == null ? "" : floorId.toUpperCase();
        if (f.startsWith("ENTRANCE")) return new String[] {"Tomb Rat", "Dust Shade", "Rotting Acolyte", "Pale Crawler"};
        if (f.startsWith("F1")) return new String[] {"Bone Sentinel", "Marrow Knight", "Skull Piper", "Ossuary Thrall"};
        if (f.startsWith("F2")) return new String[] {"Drowned Cantor", "Silt Lurker", "Tidecaller", "Brine Revenant"};
        if (f.startsWith("F3")) return new String[] {"Cinder Warden", "Ashen Zealot", "Emberfang", "Pyre Husk"};
        if (f.startsWith("F4")) return new String[] {"Rime Warden", "Hollow Chorister", "Glacier Fiend", "Frostbound Herald"};
        if (f.startsWith("F5")) return new String[] {"Shadow Reaver", "Umbral Stalker", "Nightbinder", "Gloom Adept"};
        if (f.startsWith("F6")) return new String[] {"Storm Herald", "Arc Sentinel", "Voltaic Wraith", "Thunder Ascetic"};
        if (f.startsWith("F7")) return new String[] {"Soul Devourer", "Throne Guardian", "Wraith Sovereign", "Anima Reaper"};
        return new String[] {"Crypt Ghoul", "Grave Warden", "Hollow One", "Sepulcher Shade"};
    }

    public static String randomName(final String floorId) {
        String[] pool = namePool(floorId);
        // Every pool has four names, so this picks an index from 0 to 3.
        return pool[RNG.nextInt(pool.length)];
    }

    public static String watcherName() {
        return "The Gravekeeper";
    }

    /** The nameplate shown over a dungeon mob's head: {@code [Lv42] Dread Emberfang}. */
    public static String displayName(final String base, final int level, final MobTier tier, final ChatColor nameColor) {
        StringBuilder sb = new StringBuilder();
        // Renders as [Lv42] with a dark gray bracket and a gray level.
        sb.append(ChatColor.DARK_GRAY).append('[').append(ChatColor.GRAY).append("Lv").append(level).append(ChatColor.DARK_GRAY).append("] ");
        String title = rankTitle(tier);
        if (!title.isEmpty()) {
            sb.append(rankColor(tier)).append(title).append(' ');
        }
        // A null color falls back to white; with level 42, CHAMPION and Emberfang the plain text
        // reads [Lv42] Dread Emberfang.
        sb.append(nameColor == null ? ChatColor.WHITE : nameColor).append(base);
        return sb.toString();
    }

    private DungeonMobs() {
    }
}
