// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.Vector;

/** Any entity in the world: id, type, position, velocity, name, metadata and fire. */
public class Entity {
    private final int id = Bukkit.getServer().nextEntityId();
    private final UUID uuid;
    private final EntityType type;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    protected Location location;
    protected Vector velocity = new Vector();
    protected boolean removed;
    private String customName;
    private int fireTicks;

    public Entity(EntityType type, Location location) { this(type, location, UUID.randomUUID()); }

    protected Entity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location.clone();
        this.uuid = uuid;
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Server getServer() { return Bukkit.getServer(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }

    public boolean teleport(Location to) {
        if (to == null || to.getWorld() == null) return false;
        location = to.clone();
        return true;
    }

    /** Valid entities within the box of the given half sizes around this one, itself excluded. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            if (e == this) continue;
            Location l = e.location;
            // This stub compares entity positions only, whereas Bukkit tests entity bounding boxes
            // against the box grown by these half sizes.
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) out.add(e);
        }
        return out;
    }

    public void remove() { removed = true; }
    public boolean isValid() { return !removed && !isDead(); }
    public boolean isDead() { return removed; }

    public String getName() {
        if (customName != null) return customName;
        String n = type.name().toLowerCase().replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    /**
     * This stub ignores the flag, whereas Bukkit uses it to show the custom name above the entity.
     */
    public void setCustomNameVisible(boolean v) { }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int t) { fireTicks = t; }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, new ArrayList<>()));
    }

    public boolean hasMetadata(String key) {
        List<MetadataValue> list = metadata.get(key);
        return list != null && !list.isEmpty();
    }

    /** One server tick: burning counts down, and a moving entity travels with drag and gravity. */
    public void tick() {
        if (fireTicks > 0) fireTicks--;
        if (velocity.lengthSquared() < 1e-6) return;
        location.add(velocity);
        if (location.getY() <= World.GROUND) {
            location.setY(World.GROUND);
            velocity.setY(0).multiply(0.6);
        } else {
            velocity.multiply(0.91).setY(velocity.getY() - 0.08);
        }
        if (velocity.lengthSquared() < 1e-4) velocity = new Vector();
    }

    @Override
    public String toString() { return type + "#" + id; }
}
