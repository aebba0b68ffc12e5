package com.rallevel.rpg.item;

import com.rallevel.rpg.RalleVelRPG;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registry + factory for spell books, defined in spellbooks.yml.
 * Tags built books with an identifying lore line so the interact
 * listener can tell them apart from any other item.
 */
public class SpellBookManager {

    /**
     * Differs from the edible tag's "id:" so neither manager reads the other's items as its own.
     */
    private static final String ID_PREFIX =
            ChatColor.DARK_GRAY.toString() + ChatColor.ITALIC + "spellbook:";

    /**
     * The colour codes are part of ID_PREFIX, so a lore line must begin with exactly this string
     * to count as a tag.
     */
    private final RalleVelRPG plugin;
    /** Insertion-ordered so /spellbook list shows books in file order. */
    private final Map<String, SpellBook> books = new LinkedHashMap<>();

    public SpellBookManager(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Reload replaces everything; books removed from the file disappear.
        books.clear();
        File file = new File(plugin.getDataFolder(), "spellbooks.yml");
        // Copies the bundled default only when missing, never overwriting edits.
        if (!file.exists()) plugin.saveResource("spellbooks.yml", false);

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = cfg.getConfigurationSection("books");
        if (root == null) {
            plugin.getLogger().info("No spell books defined in spellbooks.yml.");
            return;
        }
        // If two keys differ only in case, the later book replaces the earlier one but keeps the
        // earlier one's slot in the order.
        for (String id : root.getKeys(false)) {
            SpellBook book = SpellBook.load(id.toLowerCase(), root.getConfigurationSection(id));
            books.put(book.id(), book);
        }
        plugin.getLogger().info("Loaded " + books.size() + " spell book(s) from spellbooks.yml.");
    }

    public SpellBook get(String id) {
        // Lower-cased so lookups ignore case, and ids read back from lore match too.
        return id == null ? null : books.get(id.toLowerCase());
    }

    /**
     * A live view of the map, so load() clears it as well.
     */
    public Collection<SpellBook> all() { return books.values(); }

    /** Build the ItemStack for a spell book, tagged with its id in the lore. */
    public ItemStack build(SpellBook b) {
        if (b == null) return null;
        Material mat = firstAvailableMaterial(b);
        // No candidate material exists on this server, so the book cannot be built.
        if (mat == null) return null;

        ItemStack stack = new ItemStack(mat);
        ItemMeta m = stack.getItemMeta();
        m.setDisplayName(ChatColor.LIGHT_PURPLE + colorize(b.displayName()));

        List<String> lore = new ArrayList<>();
        if (b.flavorText() != null && !b.flavorText().isEmpty()) {
            // A blank line separates the flavour text from the stats.
            lore.add(ChatColor.GRAY + "" + ChatColor.ITALIC + colorize(b.flavorText()));
            lore.add("");
        }
        // Shows base values truncated to int, without INT scaling. For example, base-heal 12.9
        // reads "Heals 12 HP".
        if (b.isHeal()) lore.add(ChatColor.RED + "Heals " + (int) b.baseHeal() + " HP");
        else lore.add(b.element().colored() + ChatColor.RED + " " + (int) b.baseDamage() + " damage");
        lore.add(ChatColor.AQUA + "Cost: " + (int) b.spCost() + " SP");
        if (b.cooldownSeconds() > 0)
            lore.add(ChatColor.DARK_GRAY + "Cooldown: " + (int) b.cooldownSeconds() + "s");
        lore.add("");
        lore.add(ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "Right-click to cast");
        // Identifying tag the interact listener matches against.
        lore.add(ID_PREFIX + b.id());

        m.setLore(lore);
        stack.setItemMeta(m);
        return stack;
    }

    /** Extract the spell book id from a built book's identifying lore tag, or null. */
    public String idFromLore(ItemStack stack) {
        if (stack == null) return null;
        ItemMeta m = stack.getItemMeta();
        if (m == null || !m.hasLore()) return null;
        List<String> lore = m.getLore();
        if (lore == null) return null;
        for (String line : lore) {
            // The first tagged line wins. The tag is returned even for an id no longer in the
            // file, so callers that need the book must still look it up.
            if (line != null && line.startsWith(ID_PREFIX)) return line.substring(ID_PREFIX.length());
        }
        return null;
    }

    /** First material in the candidate list that exists on this server version. */
    private Material firstAvailableMaterial(SpellBook b) {
        for (String name : b.materialCandidates()) {
            // valueOf needs the exact constant name. Names unknown to this server throw and are
            // skipped.
            try { return Material.valueOf(name); } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    private String colorize(String s) {
        // A null string becomes empty; '&' codes become colour codes.
        return s == null ? "" : ChatColor.translateAlternateColorCodes('&', s);
    }
}
