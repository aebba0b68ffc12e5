// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;

/** Entity kinds: the class a spawn creates ('M' monster, 'S' slime, 'T' tameable, 'L' other living), max health and drop. */
public enum EntityType {
    /**
     * In this stub each type names at most one drop, given once on death, whereas Minecraft's loot
     * tables can give several items, varying amounts or none.
     */
    ZOMBIE('M', 20, Material.ROTTEN_FLESH), HUSK('M', 20, Material.ROTTEN_FLESH), DROWNED('M', 20, Material.ROTTEN_FLESH),
    ZOMBIE_VILLAGER('M', 20, Material.ROTTEN_FLESH), SKELETON('M', 20, Material.BONE), STRAY('M', 20, Material.BONE),
    WITHER_SKELETON('M', 20, Material.BONE), SPIDER('M', 16, Material.STRING), CAVE_SPIDER('M', 12, Material.STRING),
    CREEPER('M', 20, Material.GUNPOWDER), ENDERMAN('M', 40, Material.ENDER_PEARL), WITCH('M', 26, null),
    BLAZE('M', 20, Material.BLAZE_ROD), SILVERFISH('M', 8, null), PILLAGER('M', 24, null), VINDICATOR('M', 24, null),
    EVOKER('M', 24, null), RAVAGER('M', 100, null), VEX('M', 14, null), GUARDIAN('M', 30, null),
    ZOMBIFIED_PIGLIN('M', 20, Material.GOLD_NUGGET), PIGLIN_BRUTE('M', 50, null), ZOGLIN('M', 40, null),
    WARDEN('M', 500, null), WITHER('M', 300, Material.NETHER_STAR),
    SLIME('S', 16, Material.SLIME_BALL), MAGMA_CUBE('S', 16, null),
    GHAST('L', 10, Material.GUNPOWDER), PHANTOM('L', 20, null), SHULKER('L', 30, null), HOGLIN('L', 40, null),
    ENDER_DRAGON('L', 200, null), IRON_GOLEM('L', 100, null), VILLAGER('L', 20, null),
    COW('L', 10, Material.LEATHER), PIG('L', 10, null), SHEEP('L', 8, null), CHICKEN('L', 4, Material.FEATHER),
    WOLF('T', 8, null), CAT('T', 10, null), PARROT('T', 6, null), HORSE('T', 20, null),
    ARMOR_STAND('A', 20, null), ARROW('R', 0, null), ITEM('I', 0, null), PLAYER('P', 20, null);

    private final char kind;
    private final double maxHealth;
    private final Material drop;

    EntityType(char kind, double maxHealth, Material drop) {
        this.kind = kind;
        this.maxHealth = maxHealth;
        this.drop = drop;
    }

    public double getMaxHealth() { return maxHealth; }
    public Material getDrop() { return drop; }
    /** Living, and neither a player nor an armour stand: its spawn fires CreatureSpawnEvent. */
    public boolean isCreature() { return "MSLT".indexOf(kind) >= 0; }

    /**
     * In this stub, types marked 'L', such as the cow or the iron golem, become a plain
     * LivingEntity, without the narrower entity types Bukkit gives them.
     */
    public Entity create(Location loc) {
        switch (kind) {
            case 'M': return new Monster(this, loc);
            case 'S': return new Slime(this, loc);
            case 'T': return new Tameable(this, loc);
            case 'A': return new ArmorStand(this, loc);
            case 'R': return new Arrow(this, loc);
            case 'I': return new Item(this, loc);
            default: return new LivingEntity(this, loc);
        }
    }
}
