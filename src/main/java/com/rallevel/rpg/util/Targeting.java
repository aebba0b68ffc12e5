/*
 * Finds entities around a player and rotates direction vectors for aimed effects. mobsAround and
 * playersAround first query a cube from getNearbyEntities, then trim it to a sphere by squared
 * distance. nearestInSight builds on mobsAround, so it never returns a player.
 */
package com.rallevel.rpg.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/** Shared targeting helpers. */
public final class Targeting {

    private Targeting() {}

    /** Non-player living entities within {@code radius} of the player. */
    public static List<LivingEntity> mobsAround(Player p, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        // Comparing squared distances avoids a square root per entity.
        double r2 = radius * radius;
        for (Entity e : p.getNearbyEntities(radius, radius, radius)) {
            if (!(e instanceof LivingEntity) || e instanceof Player) continue;
            // The query box has half-size radius on each axis, so its corners go past the sphere;
            // with radius 5, an offset of (4,0,4) has distance² 32 > 25 and is dropped.
            if (e.getLocation().distanceSquared(p.getLocation()) <= r2) out.add((LivingEntity) e);
        }
        return out;
    }

    /** Players within {@code radius} of the source. */
    public static List<Player> playersAround(Player p, double radius) {
        List<Player> out = new ArrayList<>();
        double r2 = radius * radius;
        for (Entity e : p.getNearbyEntities(radius, radius, radius)) {
            if (!(e instanceof Player)) continue;
            if (e.getLocation().distanceSquared(p.getLocation()) <= r2) out.add((Player) e);
        }
        return out;
    }

    /** Nearest living entity in a forward cone ahead of the player, or null. */
    public static LivingEntity nearestInSight(Player p, double range, double coneDegrees) {
        Vector dir = p.getEyeLocation().getDirection().normalize();
        Vector origin = p.getEyeLocation().toVector();
        // coneDegrees is the angle away from the view direction; 30 gives a limit of about 0.866,
        // so targets more than 30° off-centre fail the dot test.
        double limit = Math.cos(Math.toRadians(coneDegrees));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity le : mobsAround(p, range)) {
            Vector to = le.getEyeLocation().toVector().subtract(origin);
            double dist = to.length();
            // A target whose eyes coincide with the player's would normalise a zero vector, so it
            // is skipped.
            if (dist < 0.0001) continue;
            double dot = dir.dot(to.normalize());
            if (dot < limit) continue;
            if (dist < bestDist) {
                bestDist = dist;
                best = le;
            }
        }
        return best;
    }

    /** Vector rotated around the Y axis by degrees. */
    public static Vector rotateY(Vector v, double degrees) {
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // Rotates in the XZ plane and keeps Y; (1,0,0) rotated by 90° gives (0,0,-1).
        double x = v.getX() * cos + v.getZ() * sin;
        double z = -v.getX() * sin + v.getZ() * cos;
        return new Vector(x, v.getY(), z);
    }
}
