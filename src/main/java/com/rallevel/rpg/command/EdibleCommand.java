/*
 * Handles the /edible command: onCommand checks the base permission, then routes the first
 * argument to list, info, give or reload, and each of those checks its own finer permission before
 * reading or reloading the edible item registry from plugin.edibles(). Every path through
 * onCommand returns true, so Bukkit never falls back to printing the command's usage line, even
 * after an error message. give works out a target and amount from optional arguments, builds the
 * stack and drops any overflow at the target's feet. onTabComplete offers subcommands, item ids
 * and online player names by case-insensitive prefix.
 */
package com.rallevel.rpg.command;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.item.EdibleItem;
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

/** The {@code /edible} admin/viewer command. */
public class EdibleCommand implements CommandExecutor, TabCompleter {

    private final RalleVelRPG plugin;

    public EdibleCommand(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!Perms.check(sender, Perms.CMD_EDIBLE)) return true;
        // No argument and "help" both show help; the help lines are filtered by permission, so a
        // sender only sees the subcommands they may use.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }
        // Lower-casing makes subcommands case-insensitive, so "LIST" and "List" both reach list.
        switch (args[0].toLowerCase()) {
            case "list":   return list(sender);
            case "info":   return info(sender, args);
            case "give":   return give(sender, args);
            case "reload": return reload(sender);
            default:
                Msg.send(sender, plugin.messages().get("edible_cmd.on_command.1", "&cUnknown subcommand. Try &f/edible help&c."));
                return true;
        }
    }

    private void help(CommandSender sender) {
        Msg.raw(sender, plugin.messages().get("edible_cmd.help.1", "&2&l==== Edible Items ===="));
        if (Perms.has(sender, Perms.EDIBLE_VIEW)) {
            Msg.raw(sender, plugin.messages().get("edible_cmd.help.2", "&f/edible list &7- every item defined in items_edible.yml"));
            Msg.raw(sender, plugin.messages().get("edible_cmd.help.3", "&f/edible info <id> &7- heal amounts, cooldown, drop info"));
        }
        if (Perms.has(sender, Perms.EDIBLE_GIVE)) Msg.raw(sender, plugin.messages().get("edible_cmd.help.4", "&f/edible give <id> [player]"));
        if (Perms.has(sender, Perms.EDIBLE_RELOAD)) Msg.raw(sender, plugin.messages().get("edible_cmd.help.5", "&f/edible reload &7- re-read items_edible.yml"));
    }

    private boolean list(CommandSender sender) {
        if (!Perms.check(sender, Perms.EDIBLE_VIEW)) return true;
        // An empty registry gets a single notice instead of a bare header with no rows.
        if (plugin.edibles().all().isEmpty()) {
            Msg.send(sender, plugin.messages().get("edible_cmd.list.1", "&7No edible items are defined in items_edible.yml."));
            return true;
        }
        Msg.raw(sender, plugin.messages().get("edible_cmd.list.2", "&2&l==== Edible Items ===="));
        for (EdibleItem e : plugin.edibles().all()) {
            // healHp and healSp are cast to int, which truncates, so a heal of 2.7 HP is shown as
            // 2.
            Msg.raw(sender, plugin.messages().get("edible_cmd.list.3", "&a{id} &8- &a{value} &7(+{heal_hp} HP, +{heal_sp} SP)", "{id}", e.id(), "{value}", Msg.color(e.displayName()), "{heal_hp}", (int) e.healHp(), "{heal_sp}", (int) e.healSp()));
        }
        return true;
    }

    private boolean info(CommandSender sender, String[] args) {
        if (!Perms.check(sender, Perms.EDIBLE_VIEW)) return true;
        if (args.length < 2) {
            Msg.send(sender, plugin.messages().get("edible_cmd.info.1", "&7Usage: &f/edible info <id>"));
            return true;
        }
        EdibleItem e = plugin.edibles().get(args[1]);
        if (e == null) {
            Msg.send(sender, plugin.messages().get("edible_cmd.info.2", "&cNo such edible item. See &f/edible list&c."));
            return true;
        }
        Msg.raw(sender, plugin.messages().get("edible_cmd.info.3", "&2&l{id}", "{id}", e.id()));
        Msg.raw(sender, plugin.messages().get("edible_cmd.info.4", "&7Name: &a{value}", "{value}", Msg.color(e.displayName())));
        if (e.flavorText() != null) Msg.raw(sender, plugin.messages().get("edible_cmd.info.5", "&8{value}", "{value}", Msg.color(e.flavorText())));
        Msg.raw(sender, plugin.messages().get("edible_cmd.info.6", "&7Restores: &c+{heal_hp} HP  &b+{heal_sp} SP", "{heal_hp}", (int) e.healHp(), "{heal_sp}", (int) e.healSp()));
        Msg.raw(sender, plugin.messages().get("edible_cmd.info.7", "&7Cooldown: &f{cooldown_seconds}s", "{cooldown_seconds}", e.cooldownSeconds()));
        // This line is built inline rather than taken from the message store; dropChance is
        // treated as a fraction, so 0.025 prints as "2.5%".
        Msg.raw(sender, e.isLootable()
                ? "&7Drops from: &f" + e.minDropTier().name() + "+ &7kills, &f"
                        + String.format("%.1f%%", e.dropChance() * 100.0) + " &7chance each"
                : "&7Not lootable -- admin-only via &f/edible give&7.");
        return true;
    }

    private boolean give(CommandSender sender, String[] args) {
        if (!Perms.check(sender, Perms.EDIBLE_GIVE)) return true;
        if (args.length < 2) {
            Msg.send(sender, plugin.messages().get("edible_cmd.give.1", "&7Usage: &f/edible give <id> [player] [amount]"));
            return true;
        }
        EdibleItem e = plugin.edibles().get(args[1]);
        if (e == null) {
            Msg.send(sender, plugin.messages().get("edible_cmd.give.2", "&cNo such edible item. See &f/edible list&c."));
            return true;
        }

        // give <id> [player] [amount]; the third argument is a player only
        // if an online player has that exact name.
        Player target;
        int nextIndex;
        if (args.length >= 3 && Bukkit.getPlayerExact(args[2]) != null) {
            target = Bukkit.getPlayerExact(args[2]);
            nextIndex = 3;
        } else {
            // When args[2] is not an exact online name, the sender is the target and args[2] is
            // read as the amount, so "/edible give bread 5" from a player gives them five; an
            // offline player's name lands here too and then parses as an invalid amount.
            target = asPlayer(sender);
            if (target == null) return true;
            nextIndex = 2;
        }
        int amount = 1;
        if (args.length > nextIndex) {
            // The amount is clamped to 1..64: "100" becomes 64, "0" or "-3" become 1, and
            // non-numeric text falls back to 1.
            try { amount = Math.max(1, Math.min(64, Integer.parseInt(args[nextIndex]))); }
            catch (NumberFormatException ignored) { amount = 1; }
        }

        ItemStack stack = plugin.edibles().build(e);
        // A null stack means none of the item's material names resolved on this server; nothing is
        // given.
        if (stack == null) {
            Msg.send(sender, plugin.messages().get("edible_cmd.give.3", "&cCouldn't build that item: none of its material names exist on this server."));
            return true;
        }
        stack.setAmount(amount);
        // addItem returns the portions that did not fit, and each is dropped at the target's
        // location so the full amount is always delivered somewhere.
        for (ItemStack left : target.getInventory().addItem(stack).values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), left);
        }
        Msg.send(sender, plugin.messages().get("edible_cmd.give.4", "&aGave &f{amount}x &a{value} &ato &f{name}", "{amount}", amount, "{value}", Msg.color(e.displayName()), "{name}", target.getName()));
        // The target gets its own notice only when it is not the sender, so a self-give produces
        // just one message.
        if (!target.equals(sender))
            Msg.send(target, plugin.messages().get("edible_cmd.give.5", "&aYou received &a{value}&a!", "{value}", Msg.color(e.displayName())));
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!Perms.check(sender, Perms.EDIBLE_RELOAD)) return true;
        // The reported size is read after load, so it reflects the registry as re-read from the
        // file.
        plugin.edibles().load();
        Msg.send(sender, plugin.messages().get("edible_cmd.reload.1", "&aReloaded &f{size} &aedible item(s) from items_edible.yml.", "{size}", plugin.edibles().all().size()));
        return true;
    }

    private Player asPlayer(CommandSender sender) {
        if (sender instanceof Player) return (Player) sender;
        Msg.send(sender, plugin.messages().get("edible_cmd.as_player.1", "&cConsole must specify a player: &f/edible give <id> <player>"));
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        List<String> out = new ArrayList<>();
        // Without the base command permission, completion returns an empty list for every argument
        // position.
        if (!sender.hasPermission(Perms.CMD_EDIBLE)) return out;
        if (args.length == 1) {
            for (String s : new String[] { "list", "info", "give", "reload", "help" }) add(out, s, args[0]);
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("give"))) {
            // Item ids are offered as the second argument only for info and give, the two
            // subcommands that take an id.
            for (EdibleItem e : plugin.edibles().all()) add(out, e.id(), args[1]);
        } else if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            for (Player p : Bukkit.getOnlinePlayers()) add(out, p.getName(), args[2]);
        }
        return out;
    }

    /**
     * The prefix match ignores case, and an empty prefix matches every candidate, so pressing tab
     * on a blank argument lists all options.
     */
    private void add(List<String> out, String candidate, String prefix) {
        if (candidate.toLowerCase().startsWith(prefix.toLowerCase())) out.add(candidate);
    }
}
