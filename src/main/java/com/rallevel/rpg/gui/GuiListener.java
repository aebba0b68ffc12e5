package com.rallevel.rpg.gui;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.dungeon.DungeonFloor;
import com.rallevel.rpg.party.PartyListing;
import com.rallevel.rpg.party.PartyManager;
import com.rallevel.rpg.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Handles clicks in the party finder window. Every click there is cancelled so no item leaves it;
 * a listing joins that party, and the controls turn the page, cycle the floor filter, or post /
 * take down the leader's listing, then reopen the window.
 */
public class GuiListener implements Listener {

    private final RalleVelRPG plugin;

    public GuiListener(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof PartyFinderGui.Holder)) return;
        // Cancelled before any other check, so a shift-click from the player's own inventory
        // cannot move items into the window either.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        PartyFinderGui.Holder h = (PartyFinderGui.Holder) e.getInventory().getHolder();
        // Raw slots number this window first (0 to 53) and the player's inventory after it, hence
        // the size check.
        int slot = e.getRawSlot();
        ItemStack item = e.getCurrentItem();
        // Clicks in the player's own inventory, outside the window, or on an empty slot do nothing.
        if (slot < 0 || slot >= e.getInventory().getSize() || item == null) return;

        // Read from the leaders saved when the window was drawn, so the click joins the party that
        // was on screen. Listing slots stay below 45 and never reach the controls.
        if (slot < h.leaders().size()) {
            join(p, h.leaders().get(slot));
            return;
        }
        switch (slot) {
            case PartyFinderGui.SLOT_PREV:
                // Clicking on an empty slot returns early, so this only runs when the arrow was
                // drawn; open clamps the page anyway.
                PartyFinderGui.open(plugin, p, h.page() - 1, h.floorFilter());
                break;
            case PartyFinderGui.SLOT_NEXT:
                PartyFinderGui.open(plugin, p, h.page() + 1, h.floorFilter());
                break;
            case PartyFinderGui.SLOT_FILTER:
                // A new filter starts again at the first page.
                PartyFinderGui.open(plugin, p, 0, nextFilter(h.floorFilter()));
                break;
            case PartyFinderGui.SLOT_POST:
                // The icon shows which action was offered: a barrier means take down, an emerald
                // means post.
                post(p, item.getType() == Material.BARRIER, h.floorFilter());
                // Reopened even after a refusal, so the control redraws for the current state.
                PartyFinderGui.open(plugin, p, h.page(), h.floorFilter());
                break;
            default:
                break;
        }
    }

    private void join(Player p, UUID leader) {
        PartyManager.Party party = plugin.parties().partyOf(leader);
        PartyListing listing = plugin.partyFinder().listingOf(leader);
        // The listing may have been taken down or its party disbanded since the window was drawn.
        if (party == null || listing == null
                || !plugin.parties().joinOpen(party, p.getUniqueId(), listing.floor().maxPartySize())) {
            Msg.send(p, plugin.messages().get("gui_listener.join.1", "&cCouldn't join: the listing is gone, the party is full, or you're already in one."));
            return;
        }
        party.broadcast("&f" + p.getName() + " &7joined the party.");
        p.closeInventory();
    }

    private void post(Player p, boolean takeDown, String floorId) {
        PartyManager.Party party = plugin.parties().partyOf(p.getUniqueId());
        if (party == null || !plugin.parties().isLeader(p.getUniqueId())) {
            Msg.send(p, plugin.messages().get("gui_listener.post.1", "&cOnly a party leader can list the party."));
            return;
        }
        if (takeDown) {
            plugin.partyFinder().removeListing(p.getUniqueId());
            Msg.send(p, plugin.messages().get("gui_listener.post.2", "&7Your listing was taken down."));
            return;
        }
        DungeonFloor floor = plugin.dungeons().floor(floorId);
        // With no floor behind the filter there is nothing to list, so no message is sent.
        if (floor == null) return;
        plugin.partyFinder().createListing(party, floor);
        Msg.send(p, plugin.messages().get("gui_listener.post.3", "&aYour party is listed for &f{display_name}&a.", "{display_name}", floor.displayName()));
    }

    /** The floor after {@code current} in load order; after the last floor comes null (all floors). */
    private String nextFilter(String current) {
        List<String> ids = new ArrayList<>(plugin.dungeons().floors().keySet());
        if (current == null) return ids.isEmpty() ? null : ids.get(0);
        // A filter that is no longer among the floors, such as one dropped by a reload, goes back
        // to all floors.
        int i = ids.indexOf(current);
        return i < 0 || i + 1 >= ids.size() ? null : ids.get(i + 1);
    }
}
