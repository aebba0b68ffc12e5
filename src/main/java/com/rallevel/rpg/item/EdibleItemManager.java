package com.rallevel.rpg.item;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.mob.MobTier;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registry + factory for edible consumables, defined in items_edible.yml.
 * Stores items by id, and tags built items with an identifying lore line
 * so the consume listener can tell them apart from any vanilla food.
 */
public class EdibleItemManager {

    /**
     * The colour codes come before "id:", so idFromLore must compare against this exact prefix,
     * formatting included.
     */
    private static final String ID_PREFIX =
            ChatColor.DARK_GRAY.toString() + ChatColor.ITALIC + "id:";

    private final RalleVelRPG plugin;
    private final Random rng = new Random();
    /**
     * Insertion-ordered so rollForKill checks edibles in file order, which decides who wins when
     * several roll a hit.
     */
    private final Map<String, EdibleItem> items = new LinkedHashMap<>();

    public EdibleItemManager(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Reload replaces everything; items removed from the file disappear.
        items.clear();
        File file = new File(plugin.getDataFolder(), "items_edible.yml");
        // Copies the bundled default only when missing, never overwriting edits.
        if (!file.exists()) plugin.saveResource("items_edible.yml", false);

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = cfg.getConfigurationSection("items");
        if (root == null) {
            plugin.getLogger().info("No edible items defined in items_edible.yml.");
            return;
        }
        for (String id : root.getKeys(false)) {
            EdibleItem item = EdibleItem.load(id.toLowerCase(),
                    root.getConfigurationSection(id));
            // A key repeated with different case replaces the earlier entry, since both lower-case
            // to one id.
            items.put(item.id(), item);
        }
        plugin.getLogger().info("Loaded " + items.size() + " edible item(s) from items_edible.yml.");
    }

    public EdibleItem get(String id) {
        return id == null ? null : items.get(id.toLowerCase());
    }

    public Collection<EdibleItem> all() { return items.values(); }

    /** Build the ItemStack for an edible, tagged with its id in the lore. */
    public ItemStack build(EdibleItem e) {
        if (e == null) return null;
        Material mat = firstAvailableMaterial(e);
        // No candidate material exists on this server, so the edible cannot be built.
        if (mat == null) return null;

        ItemStack stack = new ItemStack(mat);
        ItemMeta m = stack.getItemMeta();
        m.setDisplayName(ChatColor.GREEN + colorize(e.displayName()));

        List<String> lore = new ArrayList<>();
        if (e.flavorText() != null && !e.flavorText().isEmpty()) {
            lore.add(ChatColor.GRAY + "" + ChatColor.ITALIC + colorize(e.flavorText()));
            // Blank separator only when flavour text is present.
            lore.add("");
        }
        if (e.healHp() > 0)
            lore.add(ChatColor.RED + "+ " + (int) e.healHp() + " HP");
        if (e.healSp() > 0)
            lore.add(ChatColor.AQUA + "+ " + (int) e.healSp() + " SP");
        if (e.cooldownSeconds() > 0)
            lore.add(ChatColor.DARK_GRAY + "Cooldown: " + e.cooldownSeconds() + "s");
        lore.add("");
        lore.add(ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "Right-click to use");
        // Identifying tag the consume listener matches against.
        lore.add(ID_PREFIX + e.id());

        m.setLore(lore);
        stack.setItemMeta(m);
        return stack;
    }

    /** Extract the edible id from a built item's identifying lore tag, or null. */
    public String idFromLore(ItemStack stack) {
        if (stack == null) return null;
        ItemMeta m = stack.getItemMeta();
        if (m == null || !m.hasLore()) return null;
        List<String> lore = m.getLore();
        if (lore == null) return null;
        for (String line : lore) {
            if (line != null && line.startsWith(ID_PREFIX)) {
                // Returns the raw id; callers look it up again through get(), which lower-cases
                // it.
                return line.substring(ID_PREFIX.length());
            }
        }
        return null;
    }

    /** First material in the candidate list that exists on this server version. */
    private Material firstAvailableMaterial(EdibleItem e) {
        for (String name : e.materialCandidates()) {
            // An unknown constant throws, so the loop moves on to the next candidate.
            try { return Material.valueOf(name); } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    private String colorize(String s) {
        return s == null ? "" : ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Roll whether a kill drops an edible. Edibles are checked in load order;
     * the first eligible one whose roll succeeds and that can be built drops.
     * Returns a built ItemStack, or null if nothing dropped or none eligible.
     */
    public ItemStack rollForKill(MobTier tier) {
        if (tier == null || items.isEmpty()) return null;

        // Walk all edibles; check eligibility + roll. First buildable hit wins.
        for (EdibleItem e : items.values()) {
            if (!e.eligibleFor(tier)) continue;
            // Each eligible edible rolls independently, so earlier entries drop more often; a
            // chance of 1 or more always hits.
            if (rng.nextDouble() <= e.dropChance()) {
                ItemStack stack = build(e);
                // An unbuildable hit does not stop the loop; later edibles still get their roll.
                if (stack != null) return stack;
            }
        }
        return null;
    }
}
