// Part of a stand-in for the Minecraft server and its API.
package org.bukkit;

/** Item and block types the plug-in names; blocks are marked solid. */
public enum Material {
    AIR(false), STONE(true), CHEST(true), BARRIER(true), WOODEN_SWORD, STONE_SWORD, GOLDEN_SWORD,
    IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD, WOODEN_AXE, STONE_AXE, GOLDEN_AXE, IRON_AXE,
    DIAMOND_AXE, NETHERITE_AXE, TRIDENT, BOW, CROSSBOW, ARROW, IRON_HELMET, IRON_CHESTPLATE,
    DIAMOND_LEGGINGS, DIAMOND_BOOTS, SHIELD, BREAD, ROTTEN_FLESH, POTION, BONE, STRING, GUNPOWDER,
    ENDER_PEARL, BLAZE_ROD, SLIME_BALL, FEATHER, LEATHER, BOOK, WRITTEN_BOOK, ENCHANTED_BOOK, COMPASS,
    PLAYER_HEAD, NETHER_STAR, EMERALD, DIAMOND, GOLD_NUGGET, STICK;

    private final boolean solid;

    Material() { this(false); }
    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }
}
