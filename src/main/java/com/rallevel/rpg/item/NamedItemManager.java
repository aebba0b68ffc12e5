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
 * Registry + factory for named items, defined in items.yml. Built items carry
 * their fixed affixes as ordinary affix lore lines (read by {@link ItemStats})
 * and their ability as an {@link ItemAbility} lore line.
 */
public class NamedItemManager {

    private final RalleVelRPG plugin;
    /**
     * One shared generator for all drop rolls.
     */
    private final Random rng = new Random();
    /** Insertion-ordered so rollForKill checks items in file order. */
    private final Map<String, NamedItem> items = new LinkedHashMap<>();

    public NamedItemManager(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Reload replaces everything; items removed from the file disappear.
        items.clear();
        File file = new File(plugin.getDataFolder(), "items.yml");
        // Copies the bundled default only when missing, never overwriting edits.
        if (!file.exists()) plugin.saveResource("items.yml", false);

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = cfg.getConfigurationSection("items");
        if (root == null) {
            plugin.getLogger().info("No named items defined in items.yml.");
            return;
        }
        for (String id : root.getKeys(false)) {
            NamedItem item = NamedItem.load(id.toLowerCase(), root.getConfigurationSection(id));
            // Keys that differ only in case collide here. The later one replaces the earlier but
            // keeps the earlier one's place in the order.
            items.put(item.id(), item);
        }
        plugin.getLogger().info("Loaded " + items.size() + " named item(s) from items.yml.");
    }

    public NamedItem get(String id) {
        // Lookups are lower-cased to match the keys stored by load.
        return id == null ? null : items.get(id.toLowerCase());
    }

    public Collection<NamedItem> all() { return items.values(); }

    /** Build the ItemStack for a named item, or null when none of its materials exist. */
    public ItemStack build(NamedItem n) {
        if (n == null) return null;
        Material mat = firstAvailableMaterial(n);
        if (mat == null) return null;

        ItemStack stack = new ItemStack(mat);
        ItemMeta m = stack.getItemMeta();
        // The name always starts red; colour codes in the configured name come after it and
        // override it.
        m.setDisplayName(ChatColor.RED + colorize(n.displayName()));

        List<String> lore = new ArrayList<>();
        if (n.flavorText() != null && !n.flavorText().isEmpty()) {
            lore.add(ChatColor.GRAY + "" + ChatColor.ITALIC + colorize(n.flavorText()));
            // A blank line separates the flavour text from the stat lines.
            lore.add("");
        }
        // Stats count only through these lines, which ItemStats parses back.
        for (NamedItem.FixedAffix fa : n.affixes()) lore.add(fa.affix.render(fa.value));
        if (n.ability() != null) {
            // A blank line separates the stats from the ability line.
            lore.add("");
            // SwordChargeManager and ItemAbilityListener find the ability only by this line.
            lore.add(n.ability().renderLine());
        }

        m.setLore(lore);
        stack.setItemMeta(m);
        return stack;
    }

    /** First material in the candidate list that exists on this server version. */
    private Material firstAvailableMaterial(NamedItem n) {
        for (String name : n.materialCandidates()) {
            // Names are already upper-cased; a name this server's Material lacks is skipped for
            // the next candidate.
            try { return Material.valueOf(name); } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    private String colorize(String s) {
        return s == null ? "" : ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Roll whether a kill drops a named item. Items are checked in load order;
     * the first eligible one whose roll succeeds and that can be built drops.
     * Returns a built ItemStack, or null if nothing dropped or none eligible.
     */
    public ItemStack rollForKill(MobTier tier) {
        if (tier == null || items.isEmpty()) return null;
        // At most one named item drops per kill. Items earlier in the file roll first, so two
        // items at 0.5 give the second a drop on about 25% of kills.
        for (NamedItem n : items.values()) {
            if (!n.eligibleFor(tier)) continue;
            // The roll is in [0, 1), so a chance of 1 or more always passes. A chance of 0 never
            // gets here, because isLootable needs a positive chance.
            if (rng.nextDouble() <= n.dropChance()) {
                ItemStack stack = build(n);
                // An unbuildable hit does not stop the loop; later items still get their roll.
                if (stack != null) return stack;
            }
        }
        return null;
    }
}
