package com.rallevel.rpg.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallevel.rpg.PluginTest;

import org.bukkit.Bukkit;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.junit.jupiter.api.Test;

/** Fast Shoot bows, with the shot event the host fires for a barely drawn bow. */
class FastShootTest extends PluginTest {

    /** Job 24: a Fast Shoot bow sends a weak shot off at full speed along the look; a plain bow leaves it weak. */
    @Test
    void fastShootBowFiresAtFullSpeed() {
        run("join Robin", "op Robin", "Robin /nameditem give windpiercer", "give Robin BOW", "tp Robin 0 64 0 90 0");
        Player robin = Bukkit.getPlayer("Robin");
        assertEquals(3.0, weakShot(robin).getVelocity().length(), 1e-6);
        assertEquals(-3.0, weakShot(robin).getVelocity().getX(), 1e-6);
        run("hold Robin 1");
        assertEquals(0.5, weakShot(robin).getVelocity().length(), 1e-6);
    }

    /** Shoots the held bow at a tenth of full draw, straight along +Z, and returns the arrow. */
    private Arrow weakShot(Player p) {
        Arrow arrow = (Arrow) p.getWorld().spawnEntity(p.getEyeLocation(), EntityType.ARROW);
        arrow.setShooter(p);
        arrow.setVelocity(new org.bukkit.util.Vector(0, 0, 0.5));
        Bukkit.getPluginManager().callEvent(new EntityShootBowEvent(p, p.getInventory().getItemInHand(), arrow, 0.1f));
        return arrow;
    }
}
