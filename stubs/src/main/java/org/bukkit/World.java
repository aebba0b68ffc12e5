// Part of a stand-in for the Minecraft server and its API.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** The one flat world: solid below y 64, air above, every chunk loaded. */
public class World {
    public static final int GROUND = 64;

    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    private Location spawn;
    private long time;

    public World(String name) {
        this.name = name;
        this.spawn = new Location(this, 0, GROUND, 0);
    }

    public String getName() { return name; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public long getTime() { return time % 24000L; }
    public void setTime(long t) { time = t; }
    /**
     * Always true in this stub; Bukkit reports whether that chunk is actually loaded.
     */
    public boolean isChunkLoaded(int cx, int cz) { return true; }
    /**
     * The block type here depends on height alone, unlike Bukkit, which reads the stored block.
     */
    public Block getBlockAt(int x, int y, int z) { return new Block(y); }

    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e.isValid()) out.add(e);
        return out;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getEntities()) if (e instanceof Player) out.add((Player) e);
        return out;
    }

    /**
     * Every spawn; living creatures go through CreatureSpawnEvent. Returns the entity, removed again
     * when its spawn event was cancelled.
     */
    public Entity spawnEntity(Location loc, EntityType type) {
        if (type == EntityType.PLAYER) throw new IllegalArgumentException("Cannot spawn a player");
        Location at = loc.clone();
        at.setWorld(this);
        Entity e = type.create(at);
        addEntity(e);
        if (e instanceof LivingEntity && type.isCreature()) {
            CreatureSpawnEvent ev = new CreatureSpawnEvent((LivingEntity) e);
            Bukkit.getServer().getPluginManager().callEvent(ev);
            if (ev.isCancelled()) e.remove();
        }
        return e;
    }

    /**
     * The spread is ignored here; Bukkit scatters the arrow's direction by it.
     */
    public Arrow spawnArrow(Location loc, Vector dir, float speed, float spread) {
        Arrow a = (Arrow) spawnEntity(loc, EntityType.ARROW);
        a.setVelocity(dir.clone().normalize().multiply(speed));
        return a;
    }

    public Item dropItemNaturally(Location loc, ItemStack stack) {
        Item item = (Item) spawnEntity(loc, EntityType.ITEM);
        item.setItemStack(stack);
        return item;
    }

    public void addEntity(Entity e) { entities.add(e); }

    /** One server tick: time of day, then each entity's own tick; removed entities are forgotten. */
    public void tick() {
        time++;
        for (Entity e : new ArrayList<>(entities)) if (e.isValid()) e.tick();
        entities.removeIf(e -> !e.isValid() && !(e instanceof Player));
    }

    public Entity getEntityById(int id) {
        for (Entity e : entities) if (e.getEntityId() == id && e.isValid()) return e;
        return null;
    }

    /** Player entities stay listed while offline or dead so a rejoin or respawn puts them back. */
    public void forget(Entity e) { entities.remove(e); }
}
