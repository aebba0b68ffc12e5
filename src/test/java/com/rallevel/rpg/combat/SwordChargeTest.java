package com.rallevel.rpg.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

/** Sword Charge weapons driven by right-clicks (SwordChargeListener) and server ticks. */
class SwordChargeTest extends PluginTest {

    /**
     * A zero cooldown lets the later charge in this test start right after the first strike.
     */
    @Override
    protected String settings() { return "sword-charge:\n  cooldown-seconds: 0\n"; }

    /** Job 24, issue 7: a click starts the charge, ticks count it up, a second click blink-strikes the zombie ahead; with none it fizzles. */
    @Test
    void chargeCountsThenReleaseStrikesOrFizzles() {
        // Steve is made op, which the named-item give command is run with.
        run("join Steve", "op Steve", "Steve /class warrior", "Steve /nameditem give stormbreaker", "spawn ZOMBIE 0 64 6");
        // Fetched by id 2, so this test depends on entity numbering in a fresh server.
        LivingEntity zombie = (LivingEntity) Bukkit.getWorld("world").getEntityById(2);
        Player steve = Bukkit.getPlayerExact("Steve");
        String out = run("use Steve", "tick 8", "entities");
        assertTrue(out.contains("Steve right-clicks with DIAMOND_SWORD: cancelled"), out);
        assertTrue(out.contains("ARMOR_STAND \"2/10\""), out);
        assertTrue(plugin.swordCharge().isCharging(steve));

        // The off hand's event for the same click is not a second click.
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_AIR,
                steve.getInventory().getItemInHand(), EquipmentSlot.OFF_HAND));
        assertTrue(plugin.swordCharge().isCharging(steve));

        // A second main-hand click releases the charge and removes its stand.
        out = run("use Steve", "entities");
        assertFalse(plugin.swordCharge().isCharging(steve));
        assertFalse(out.contains("ARMOR_STAND"), out);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), out);
        // Steve ends just short of the zombie at z 6.
        assertEquals(4.7, steve.getLocation().getZ(), 0.01);

        // Far from the zombie, so the release finds no target and fizzles.
        out = run("tp Steve 50 64 50", "use Steve", "tick 4", "use Steve");
        assertTrue(out.contains("[Steve] SS2 » No target in range for Sword Charge."), out);
    }
}
