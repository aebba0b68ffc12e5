// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human: a named entity with a player inventory, an open window and a game mode. */
public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory;
    private final Inventory crafting;
    private InventoryView openView;
    /**
     * Fixed at SURVIVAL here; Bukkit's can change.
     */
    private final GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(String name, UUID uuid, Location location) {
        super(EntityType.PLAYER, location, uuid);
        this.name = name;
        this.inventory = new PlayerInventory(this);
        this.crafting = new Inventory(this, 5, "Crafting");
        this.equipment = inventory.getEquipment();
    }

    @Override
    public String getName() { return name; }
    @Override
    public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }

    /**
     * No InventoryOpenEvent here; Bukkit fires one, which can cancel the open.
     */
    public InventoryView openInventory(Inventory inv) {
        openView = new InventoryView(inv, inventory, this, inv.getTitle());
        return openView;
    }

    public void closeInventory() { openView = null; }

    /** The window shown now: an opened one, or the player's own inventory with its crafting grid. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(crafting, inventory, this, "Crafting");
    }

    /** Whether a window other than the player's own inventory is open. */
    public boolean hasWindowOpen() { return openView != null; }
}
