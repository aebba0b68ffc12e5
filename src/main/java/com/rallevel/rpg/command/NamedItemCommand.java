/*
 * Handles the /nameditem command for the named-item catalogue held by the plugin's registry.
 * onCommand checks the base permission and then hands off to one of four subcommand methods, each
 * of which checks its own permission before reading or changing the registry. Every message is
 * looked up by key in the plugin's message store, with English text and placeholder pairs passed
 * alongside. onTabComplete suggests subcommands, item ids and online player names, using the same
 * registry and the same base permission.
 */
package com.rallevel.rpg.command;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.item.NamedItem;
import com.rallevel.rpg.util.Msg;
import com.rallevel.rpg.util.Perms;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /nameditem -- the player-facing view of items.yml.
 *
 * <p>{@code list} and {@code info} show the catalogue, {@code give} hands an
 * item to a player, and {@code reload} re-reads items.yml.
 */
public class NamedItemCommand implements CommandExecutor, TabCompleter {

    /**
     * Owning plugin, used for both the message store and the named-item registry; set once in the
     * constructor.
     */
    private final RalleVelRPG plugin;

    public NamedItemCommand(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never prints the plugin.yml usage line; each error is
     * reported by a message instead. The subcommand is lowercased before the switch, so "LIST" and
     * "list" both work.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label,
                             String[] args) {
        if (!Perms.check(sender, Perms.CMD_NAMEDITEM)) return true;
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }
        switch (args[0].toLowerCase()) {
            case "list":   return list(sender);
            case "info":   return info(sender, args);
            case "give":   return give(sender, args);
            case "reload": return reload(sender);
            default:
                Msg.send(sender, plugin.messages().get("nameditem.on_command.1", "&cUnknown subcommand. Try &f/nameditem help&c."));
                return true;
        }
    }

    /**
     * The header line is always sent, but each usage line appears only if the sender holds that
     * subcommand's permission.
     */
    private void help(CommandSender s) {
        Msg.raw(s, plugin.messages().get("nameditem.help.1", "&6&l==== Named Items ===="));
        if (Perms.has(s, Perms.NAMEDITEM_VIEW)) {
            Msg.raw(s, plugin.messages().get("nameditem.help.2", "&f/nameditem list &7- every item defined in items.yml"));
            Msg.raw(s, plugin.messages().get("nameditem.help.3", "&f/nameditem info <id> &7- stats, flavor, and drop info"));
        }
        if (Perms.has(s, Perms.NAMEDITEM_GIVE)) Msg.raw(s, plugin.messages().get("nameditem.help.4", "&f/nameditem give <id> [player]"));
        if (Perms.has(s, Perms.NAMEDITEM_RELOAD)) Msg.raw(s, plugin.messages().get("nameditem.help.5", "&f/nameditem reload &7- re-read items.yml"));
    }

    // -- subcommands -------------------------------------------------------

    private boolean list(CommandSender s) {
        // The empty check runs before the header, so an empty catalogue produces a single message
        // and no header.
        if (!Perms.check(s, Perms.NAMEDITEM_VIEW)) return true;
        if (plugin.namedItems().all().isEmpty()) {
            Msg.send(s, plugin.messages().get("nameditem.list.1", "&7No named items are defined in items.yml."));
            return true;
        }
        Msg.raw(s, plugin.messages().get("nameditem.list.2", "&6&l==== Named Items ===="));
        // one line per item: id, display name, slot, and drop info
        for (NamedItem n : plugin.namedItems().all()) {
            // A lootable item with minimum tier T and a drop chance of 0.05 shows "[T+, 5.0%]";
            // any other item shows "[admin-only]".
            String dropInfo = n.isLootable()
                ? "&8[" + n.minDropTier().name() + "+, " + formatChance(n.dropChance()) + "]"
                : "&8[admin-only]";
            // Placeholder values are passed as name/value pairs after the key and the text; the
            // display name and dropInfo are colour-translated here because they carry & codes.
            Msg.raw(s, plugin.messages().get("nameditem.list.3", "&e{id} &8- &c{value} &7({name}) {value2}", "{id}", n.id(), "{value}", Msg.color(n.displayName()), "{name}", n.slot().name(), "{value2}", Msg.color(dropInfo)));
        }
        return true;
    }

    private boolean info(CommandSender s, String[] args) {
        if (!Perms.check(s, Perms.NAMEDITEM_VIEW)) return true;
        if (args.length < 2) {
            Msg.send(s, plugin.messages().get("nameditem.info.1", "&7Usage: &f/nameditem info <id>"));
            return true;
        }
        // The id comes from the second argument; the registry returns null for an unknown id,
        // which is handled on the next step.
        NamedItem n = plugin.namedItems().get(args[1]);
        if (n == null) {
            Msg.send(s, plugin.messages().get("nameditem.info.2", "&cNo such named item. See &f/nameditem list&c."));
            return true;
        }

        Msg.raw(s, plugin.messages().get("nameditem.info.3", "&6&l{id}", "{id}", n.id()));
        Msg.raw(s, plugin.messages().get("nameditem.info.4", "&7Name: &c{value}", "{value}", Msg.color(n.displayName())));
        Msg.raw(s, plugin.messages().get("nameditem.info.5", "&7Slot: &f{name}", "{name}", n.slot().name()));
        // Flavour text is optional, and its line is skipped when it is null.
        if (n.flavorText() != null) Msg.raw(s, plugin.messages().get("nameditem.info.6", "&8{value}", "{value}", Msg.color(n.flavorText())));

        Msg.raw(s, plugin.messages().get("nameditem.info.7", "&7Stats:"));
        // Each fixed affix is rendered by its affix with the value stored on the item, one
        // indented line per stat.
        for (NamedItem.FixedAffix fa : n.affixes()) {
            Msg.raw(s, plugin.messages().get("nameditem.info.8", "  {value}", "{value}", fa.affix.render(fa.value)));
        }

        Msg.raw(s, n.isLootable()
            ? "&7Drops from: &f" + n.minDropTier().name() + "+ &7kills, &f"
              + formatChance(n.dropChance()) + " &7chance each"
            : "&7Not lootable -- admin-only via &f/nameditem give&7.");
        return true;
    }

    private boolean give(CommandSender s, String[] args) {
        // Order: permission, then item id, then target player, then build. Nothing is added to an
        // inventory until all of these succeed.
        if (!Perms.check(s, Perms.NAMEDITEM_GIVE)) return true;
        if (args.length < 2) {
            Msg.send(s, plugin.messages().get("nameditem.give.1", "&7Usage: &f/nameditem give <id> [player]"));
            return true;
        }
        NamedItem n = plugin.namedItems().get(args[1]);
        if (n == null) {
            Msg.send(s, plugin.messages().get("nameditem.give.2", "&cNo such named item. See &f/nameditem list&c."));
            return true;
        }

        Player target;
        if (args.length >= 3) {
            // getPlayerExact needs the full player name rather than a prefix and only finds online
            // players.
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                Msg.send(s, plugin.messages().get("nameditem.give.3", "&cPlayer not found: &f{args_2}", "{args_2}", args[2]));
                return true;
            }
        } else {
            // Without a third argument the sender must be a player; asPlayer has already told a
            // console sender what to type.
            target = asPlayer(s);
            if (target == null) return true;
        }

        // build can return null, and the message here links that to none of the item's material
        // names existing on the server.
        ItemStack built = plugin.namedItems().build(n);
        if (built == null) {
            Msg.send(s, plugin.messages().get("nameditem.give.4", "&cCouldn't build that item: none of its material names exist on this server."));
            return true;
        }

        // addItem returns whatever didn't fit -- drop it at their feet
        for (ItemStack leftover : target.getInventory().addItem(built).values()) {
            // The leftover map is empty when everything fit, so this loop usually does nothing.
            target.getWorld().dropItemNaturally(target.getLocation(), leftover);
        }

        Msg.send(s, plugin.messages().get("nameditem.give.5", "&aGave &c{value} &ato &f{name}", "{value}", Msg.color(n.displayName()), "{name}", target.getName()));
        // A player who gives an item to themselves gets only the confirmation, not a second "You
        // received" line.
        if (!target.equals(s)) {
            Msg.send(target, plugin.messages().get("nameditem.give.6", "&aYou received &c{value}&a!", "{value}", Msg.color(n.displayName())));
        }
        return true;
    }

    private boolean reload(CommandSender s) {
        if (!Perms.check(s, Perms.NAMEDITEM_RELOAD)) return true;
        // The count is read after load() so that it reports the freshly re-read catalogue.
        plugin.namedItems().load();
        Msg.send(s, plugin.messages().get("nameditem.reload.1", "&aReloaded &f{size} &anamed item(s) from items.yml.", "{size}", plugin.namedItems().all().size()));
        return true;
    }

    // -- helpers -----------------------------------------------------------

    /** Formats a 0..1 chance as a percentage with one decimal place. */
    private String formatChance(double chance) {
        // Example: 0.025 becomes 2.5, which is printed as "2.5%".
        return String.format("%.1f%%", chance * 100);
    }

    /**
     * Returns null for a non-player sender after sending the console hint; callers treat null as
     * "stop".
     */
    private Player asPlayer(CommandSender s) {
        if (s instanceof Player) return (Player) s;
        Msg.send(s, plugin.messages().get("nameditem.as_player.1", "&cConsole must specify a player: &f/nameditem give <id> <player>"));
        return null;
    }

    // -- tab complete ------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Uses hasPermission directly, so a denied sender gets no message, only an empty list,
        // which shows no suggestions.
        List<String> suggestions = new ArrayList<>();
        if (!sender.hasPermission(Perms.CMD_NAMEDITEM)) return suggestions;

        if (args.length == 1) {
            // Position 1 offers the subcommands, position 2 offers item ids for info and give, and
            // position 3 offers online player names for give only.
            for (String sub : new String[]{"list", "info", "give", "reload", "help"}) add(suggestions, sub, args[0]);
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("give"))) {
            for (NamedItem n : plugin.namedItems().all()) add(suggestions, n.id(), args[1]);
        } else if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            for (Player p : Bukkit.getOnlinePlayers()) add(suggestions, p.getName(), args[2]);
        }
        return suggestions;
    }

    /**
     * Case-insensitive prefix match: typing "Gi" keeps "give", and an empty typed string keeps
     * every candidate.
     */
    private void add(List<String> out, String candidate, String typed) {
        if (candidate.toLowerCase().startsWith(typed.toLowerCase())) out.add(candidate);
    }
}
