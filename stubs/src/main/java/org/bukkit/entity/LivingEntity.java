// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** An entity with health, potion effects and equipment, which dies when its health reaches 0. */
public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected EntityEquipment equipment = new EntityEquipment(null);
    protected double health, maxHealth;
    protected boolean dead;
    private Player killer;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
        health = maxHealth = type.getMaxHealth();
    }

    protected LivingEntity(EntityType type, Location location, java.util.UUID uuid) {
        super(type, location, uuid);
        health = maxHealth = type.getMaxHealth();
    }

    public double getHealth() { return health; }
    public double getMaxHealth() { return maxHealth; }

    public void setMaxHealth(double v) {
        if (v <= 0) throw new IllegalArgumentException("Max health must be greater than 0");
        maxHealth = v;
        if (health > v) health = v;
    }

    /** Back to the type's own max health. */
    public void resetMaxHealth() { setMaxHealth(getType().getMaxHealth()); }

    /** Health outside 0..max is refused; 0 kills. */
    public void setHealth(double h) {
        if (h < 0 || h > maxHealth) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ", was " + h);
        health = h;
        if (h == 0 && !dead) die();
    }

    @Override
    public boolean isDead() { return dead || super.isDead(); }

    /**
     * This stub uses 1.62 as the eye height for every type, which is a standing player's; in
     * Minecraft other types have their own eye height.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    public EntityEquipment getEquipment() { return equipment; }
    public Player getKiller() { return killer; }
    /**
     * This stub ignores the flag and never despawns anything, whereas Bukkit uses it to allow or
     * stop despawning far from players.
     */
    public void setRemoveWhenFarAway(boolean v) { }

    public void damage(double amount, Entity source) {
        applyDamage(new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount));
    }

    /** Host side of all damage: fires the event and, unless cancelled, applies its final damage. */
    public boolean applyDamage(EntityDamageEvent ev) {
        if (isDead() || !isValid()) return false;
        Bukkit.getServer().getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        if (ev instanceof EntityDamageByEntityEvent) {
            Entity by = ((EntityDamageByEntityEvent) ev).getDamager();
            if (by instanceof Projectile && ((Projectile) by).getShooter() instanceof Entity) by = (Entity) ((Projectile) by).getShooter();
            if (by instanceof Player) killer = (Player) by;
        }
        // There is no armour reduction or hurt cooldown here: each hit that is not cancelled takes
        // its full final damage, whereas the server lowers damage by armour and limits repeat hits
        // during the no-damage ticks after one.
        health = Math.max(0, health - Math.max(0, ev.getFinalDamage()));
        if (health <= 0 && !dead) die();
        return true;
    }

    /** Death: EntityDeathEvent, then its drops fall and a killing player picks up its exp. */
    protected void die() {
        dead = true;
        health = 0;
        EntityDeathEvent ev = deathEvent();
        Bukkit.getServer().getPluginManager().callEvent(ev);
        Bukkit.getServer().getLogger().info(org.bukkit.ChatColor.stripColor(getName()) + " (" + getEntityId() + ") died");
        for (ItemStack drop : ev.getDrops()) if (drop != null) getWorld().dropItemNaturally(getLocation(), drop);
        afterDeath(ev);
        if (killer != null && killer.isOnline() && ev.getDroppedExp() > 0) killer.pickUpExp(ev.getDroppedExp());
    }

    protected EntityDeathEvent deathEvent() {
        List<ItemStack> drops = new ArrayList<>();
        Material m = getType().getDrop();
        if (m != null) drops.add(new ItemStack(m));
        // This stub gives fixed exp, 5 for monsters and slimes and 1 for any other type, whereas
        // Minecraft's amount varies by type and size.
        return new EntityDeathEvent(this, drops, this instanceof Monster || this instanceof Slime ? 5 : 1);
    }

    protected void afterDeath(EntityDeathEvent ev) { remove(); }

    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        PotionEffect old = effects.get(effect.getType());
        if (old != null && !force && old.getAmplifier() > effect.getAmplifier()) return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    /** Potion effects run out tick by tick. */
    @Override
    public void tick() {
        super.tick();
        effects.replaceAll((t, e) -> new PotionEffect(t, e.getDuration() - 1, e.getAmplifier()));
        effects.values().removeIf(e -> e.getDuration() <= 0);
    }
}
