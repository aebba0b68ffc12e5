package com.rallevel.rpg.gui;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.dungeon.DungeonFloor;
import com.rallevel.rpg.party.PartyListing;
import com.rallevel.rpg.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The party finder window: a double chest with one head per listing in the top five rows and the
 * controls (page turn, floor filter, post / take down) in the bottom row. Clicks are handled by
 * {@link GuiListener}.
 */
public final class PartyFinderGui {

    /** Listings fill slots 0 to 44; the bottom row holds the controls. */
    public static final int PAGE_SIZE = 45;
    /**
     * The controls sit in the bottom row (45 to 53), past PAGE_SIZE, so they never overlap a
     * listing slot.
     */
    public static final int SLOT_PREV = 45;
    public static final int SLOT_FILTER = 49;
    public static final int SLOT_POST = 51;
    public static final int SLOT_NEXT = 53;

    /**
     * Marks the window as ours and remembers what it shows, so a click maps to the listing that was
     * on screen rather than to whatever sits at that index now.
     */
    public static final class Holder implements InventoryHolder {
        private final int page;
        private final String floorFilter;
        private final List<UUID> leaders = new ArrayList<>();
        private Inventory inventory;

        Holder(int page, String floorFilter) {
            this.page = page;
            this.floorFilter = floorFilter;
        }

        public int page() { return page; }
        public String floorFilter() { return floorFilter; }
        /** Leader of the listing shown in each listing slot, by slot index. */
        public List<UUID> leaders() { return leaders; }

        @Override
        public Inventory getInventory() { return inventory; }
    }

    private PartyFinderGui() {}

    /** Open page {@code page} of the listings for {@code floorFilter} (null = all floors). */
    public static void open(RalleVelRPG plugin, Player player, int page, String floorFilter) {
        List<PartyListing> listings = plugin.partyFinder().listingsForFloor(floorFilter);
        // The page is clamped, so a stale page number after listings vanish lands on the last page.
        int pages = Math.max(1, (listings.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Example: 0 listings still give 1 page, 46 listings give 2, and a request for page 5 then
        // opens page 1.
        page = Math.max(0, Math.min(page, pages - 1));

        DungeonFloor filtered = plugin.dungeons().floor(floorFilter);
        // An id with no floor behind it shows as all floors.
        String filterName = filtered != null ? filtered.displayName()
                : plugin.messages().get("party_finder_gui.open.1", "All floors");
        Holder holder = new Holder(page, floorFilter);
        // 54 slots make six rows, the double chest. Listing slots 0 to 44 and the control slots
        // depend on this size.
        Inventory inv = Bukkit.createInventory(holder, 54, Msg.color(plugin.messages().get(
                "party_finder_gui.open.2", "&5Party Finder &8- {filter}", "{filter}", filterName)));
        // Set after createInventory, since the inventory needs the holder before it exists.
        holder.inventory = inv;

        // Example: page 1 shows listings 45 to 89 in slots 0 to 44.
        int from = page * PAGE_SIZE;
        for (int i = from; i < listings.size() && i < from + PAGE_SIZE; i++) {
            PartyListing l = listings.get(i);
            // Added in slot order, so the index in leaders equals the slot the listener reads.
            holder.leaders.add(l.leaderId());
            inv.setItem(i - from, listingItem(plugin, l));
        }

        // With no arrow drawn the slot is empty, and the listener ignores clicks on empty slots.
        if (page > 0) {
            inv.setItem(SLOT_PREV, item(Material.ARROW, plugin.messages().get("party_finder_gui.open.3", "&ePrevious page")));
        }
        if (page < pages - 1) {
            inv.setItem(SLOT_NEXT, item(Material.ARROW, plugin.messages().get("party_finder_gui.open.4", "&eNext page")));
        }
        inv.setItem(SLOT_FILTER, item(Material.COMPASS, plugin.messages().get("party_finder_gui.open.5", "&bFloor: &f{filter}", "{filter}", filterName),
                plugin.messages().get("party_finder_gui.open.6", "&7Click to show the next floor")));

        // Only a party leader gets the post control. A listing already up for this filter (or any
        // listing when all floors are shown) can be taken down; otherwise a chosen floor can be posted
        // when it is playable and the party has room, as the finder keeps only such listings.
        if (plugin.parties().isLeader(player.getUniqueId())) {
            PartyListing own = plugin.partyFinder().listingOf(player.getUniqueId());
            // Floor ids are compared without regard to case.
            if (own != null && (floorFilter == null || own.floor().id().equalsIgnoreCase(floorFilter))) {
                inv.setItem(SLOT_POST, item(Material.BARRIER, plugin.messages().get("party_finder_gui.open.7", "&cTake down your listing")));
            } else if (filtered != null && filtered.isPlayable()
                    && plugin.parties().partyOf(player.getUniqueId()).size() < filtered.maxPartySize()) {
                inv.setItem(SLOT_POST, item(Material.EMERALD, plugin.messages().get("party_finder_gui.open.8", "&aList your party for {display_name}", "{display_name}", filtered.displayName())));
            }
        }
        player.openInventory(inv);
    }

    private static ItemStack listingItem(RalleVelRPG plugin, PartyListing l) {
        Player leader = Bukkit.getPlayer(l.leaderId());
        // Active listings always have an online leader; the UUID only shows if that changes mid-build.
        String name = leader != null ? leader.getName() : l.leaderId().toString();
        int size = plugin.parties().partyOf(l.leaderId()).size();
        return item(Material.PLAYER_HEAD,
                plugin.messages().get("party_finder_gui.listing_item.1", "&f{name}&7's party", "{name}", name),
                plugin.messages().get("party_finder_gui.listing_item.2", "&7Floor: &d{display_name}", "{display_name}", l.floor().displayName()),
                plugin.messages().get("party_finder_gui.listing_item.3", "&7Members: &f{size}&7/&f{max_party_size}", "{size}", size, "{max_party_size}", l.floor().maxPartySize()),
                plugin.messages().get("party_finder_gui.listing_item.4", "&7Listed &f{age}s &7ago", "{age}", l.ageSeconds()),
                plugin.messages().get("party_finder_gui.listing_item.5", "&eClick to join"));
    }

    /**
     * With no lore arguments the item gets an empty lore list.
     */
    private static ItemStack item(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(Msg.color(name));
        List<String> lines = new ArrayList<>();
        for (String line : lore) lines.add(Msg.color(line));
        meta.setLore(lines);
        item.setItemMeta(meta);
        return item;
    }
}
