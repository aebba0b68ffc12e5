// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;

/** An arrow: it flies each tick and hits the first living entity on its path (PROJECTILE damage). */
public class Arrow extends Projectile {
    private boolean critical;

    public Arrow(EntityType type, Location location) { super(type, location); }

    public void setCritical(boolean v) { critical = v; }

    /** Damage on hit grows with speed, like a drawn bow. */
    public double hitDamage() { return Math.ceil(velocity.length() * 2) + (critical ? 1 : 0); }

    /** Hits the target now, as the host does when the arrow reaches it; the arrow is used up. */
    public boolean hit(LivingEntity target) {
        remove();
        return target.applyDamage(new EntityDamageByEntityEvent(this, target, EntityDamageEvent.DamageCause.PROJECTILE, hitDamage()));
    }

    @Override
    public void tick() {
        if (velocity.lengthSquared() == 0) return;
        Vector step = velocity.clone().multiply(0.25);
        for (int i = 0; i < 4; i++) {
            location.add(step);
            for (Entity e : getWorld().getEntities()) {
                if (!(e instanceof LivingEntity) || e == getShooter() || e instanceof ArmorStand) continue;
                Location l = e.getLocation();
                double dx = l.getX() - location.getX(), dz = l.getZ() - location.getZ(), dy = location.getY() - l.getY();
                if (dx * dx + dz * dz <= 0.36 && dy >= 0 && dy <= 1.9) { hit((LivingEntity) e); return; }
            }
            if (location.getY() < World.GROUND) {
                location.setY(World.GROUND);
                velocity = new Vector();
                return;
            }
        }
        velocity.multiply(0.99).setY(velocity.getY() - 0.05);
    }
}
