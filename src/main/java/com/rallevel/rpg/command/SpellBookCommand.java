/*
 * Handles the /spellbook command for the spell books held by the plugin's spellbook registry.
 * onCommand checks the base permission, shows help for no arguments or "help", and otherwise hands
 * off to list, info, give or reload, each guarded by its own permission. Messages are built by
 * string concatenation with & colour codes rather than looked up by key. info shows heal stats or
 * damage stats depending on whether the book heals. Tab completion offers subcommands, book ids
 * and online player names.
 */
package com.rallevel.rpg.command;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.item.SpellBook;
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
 * /spellbook -- view, grant and reload the spell books defined in
 * spellbooks.yml.
 */
public class SpellBookCommand implements CommandExecutor, TabCompleter {

    /**
     * Owning plugin, the source of the spellbook registry; set once in the constructor.
     */
    private final RalleVelRPG plugin;

    public SpellBookCommand(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /**
     * All branches return true, so Bukkit's generic usage text is never shown. The subcommand is
     * lowercased before matching.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label,
                             String[] args) {
        if (!Perms.check(sender, Perms.CMD_SPELLBOOK)) return true;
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
                Msg.send(sender, "&cUnknown subcommand. Try &f/spellbook help&c.");
                return true;
        }
    }

    /**
     * Usage lines are shown only for subcommands the sender may run; the header is always shown.
     */
    private void help(CommandSender s) {
        Msg.raw(s, "&5&l==== Spell Books ====");
        if (Perms.has(s, Perms.SPELLBOOK_VIEW)) {
            Msg.raw(s, "&f/spellbook list &7- every book in spellbooks.yml");
            Msg.raw(s, "&f/spellbook info <id> &7- damage/heal, cost, and cooldown");
        }
        if (Perms.has(s, Perms.SPELLBOOK_GIVE)) Msg.raw(s, "&f/spellbook give <id> [player]");
        if (Perms.has(s, Perms.SPELLBOOK_RELOAD)) Msg.raw(s, "&f/spellbook reload &7- re-read spellbooks.yml");
    }

    // -- subcommands -------------------------------------------------------

    private boolean list(CommandSender s) {
        if (!Perms.check(s, Perms.SPELLBOOK_VIEW)) return true;
        if (plugin.spellbooks().all().isEmpty()) {
            Msg.send(s, "&7No spell books are defined in spellbooks.yml.");
            return true;
        }
        Msg.raw(s, "&5&l==== Spell Books ====");
        for (SpellBook b : plugin.spellbooks().all()) {
            // A heal book is labelled "Heal", and any other book is labelled with its coloured
            // element.
            String kind = b.isHeal() ? "&dHeal" : b.element().colored();
            // The SP cost is cast to int, which truncates, so a cost of 12.9 shows as "12 SP".
            Msg.raw(s, "&d" + b.id() + " &8- " + Msg.color(b.displayName()) + " &8[" + kind + "&8, " + (int) b.spCost() + " SP]");
        }
        return true;
    }

    private boolean info(CommandSender s, String[] args) {
        if (!Perms.check(s, Perms.SPELLBOOK_VIEW)) return true;
        if (args.length < 2) {
            Msg.send(s, "&7Usage: &f/spellbook info <id>");
            return true;
        }
        // An unknown id yields null, which the next step reports instead of printing any stats.
        SpellBook b = plugin.spellbooks().get(args[1]);
        if (b == null) {
            Msg.send(s, "&cNo such spell book. See &f/spellbook list&c.");
            return true;
        }

        Msg.raw(s, "&5&l" + b.id());
        Msg.raw(s, "&7Name: " + Msg.color(b.displayName()));
        if (b.flavorText() != null) Msg.raw(s, "&8" + Msg.color(b.flavorText()));
        // A heal book shows its heal base and INT multiplier; any other book shows element,
        // damage, INT multiplier and range instead.
        if (b.isHeal()) {
            Msg.raw(s, "&7Heals: &d" + (int) b.baseHeal() + " &7base &8(+INT x " + b.healIntMultiplier() + ")");
            // The ally line appears only for a positive radius; a radius of 0 means the spell
            // heals only its own target.
            if (b.healRadius() > 0) Msg.raw(s, "&7Also heals allies within &f" + (int) b.healRadius() + " &7blocks");
        } else {
            Msg.raw(s, "&7Element: " + b.element().colored());
            Msg.raw(s, "&7Damage: &c" + (int) b.baseDamage() + " &7base &8(+INT x " + b.intMultiplier() + ")");
            Msg.raw(s, "&7Range: &f" + (int) b.range() + " &7blocks");
        }
        Msg.raw(s, "&7Cost: &b" + (int) b.spCost() + " SP" + "   &7Cooldown: &f" + (int) b.cooldownSeconds() + "s");
        // The drop chance is a fraction printed as a percentage with one decimal place, so 0.1
        // shows as "10.0%".
        Msg.raw(s, b.isLootable()
            ? "&7Drops from: &f" + b.minDropTier().name() + "+ &7kills, &f"
              + String.format("%.1f%%", b.dropChance() * 100) + " &7chance each"
            : "&7Not lootable -- admin-only via &f/spellbook give&7.");
        return true;
    }

    private boolean give(CommandSender s, String[] args) {
        if (!Perms.check(s, Perms.SPELLBOOK_GIVE)) return true;
        // The checks run in order: permission, book id, target, then a successful build. The
        // inventory is touched only after all of them pass.
        if (args.length < 2) {
            Msg.send(s, "&7Usage: &f/spellbook give <id> [player]");
            return true;
        }
        SpellBook b = plugin.spellbooks().get(args[1]);
        if (b == null) {
            Msg.send(s, "&cNo such spell book. See &f/spellbook list&c.");
            return true;
        }

        Player target;
        if (args.length >= 3) {
            // The player must be online and named in full.
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                Msg.send(s, "&cPlayer not found: &f" + args[2]);
                return true;
            }
        } else {
            target = asPlayer(s);
            if (target == null) return true;
        }

        // A null result means the book could not be turned into an item on this server, and
        // nothing is given.
        ItemStack built = plugin.spellbooks().build(b);
        if (built == null) {
            Msg.send(s, "&cCouldn't build that item: none of its material names exist on this server.");
            return true;
        }
        // whatever didn't fit in the inventory is dropped at the player's feet
        for (ItemStack leftover : target.getInventory().addItem(built).values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), leftover);
        }
        Msg.send(s, "&aGave " + Msg.color(b.displayName()) + " &ato &f" + target.getName());
        // Self-gives skip the second notice, so the player does not see two messages.
        if (!target.equals(s)) {
            Msg.send(target, "&aYou received " + Msg.color(b.displayName()) + "&a!");
        }
        return true;
    }

    private boolean reload(CommandSender s) {
        if (!Perms.check(s, Perms.SPELLBOOK_RELOAD)) return true;
        // Size is read after load() so that it reflects the re-read file.
        plugin.spellbooks().load();
        Msg.send(s, "&aReloaded &f" + plugin.spellbooks().all().size() + " &aspell book(s) from spellbooks.yml.");
        return true;
    }

    // -- helpers -----------------------------------------------------------

    private Player asPlayer(CommandSender s) {
        // Null tells give to stop; a console sender has already been told to name a player.
        if (s instanceof Player) return (Player) s;
        Msg.send(s, "&cConsole must specify a player: &f/spellbook give <id> <player>");
        return null;
    }

    // -- tab complete ------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        List<String> out = new ArrayList<>();
        // A sender without the base permission gets an empty list, which means no suggestions and
        // no message.
        if (!sender.hasPermission(Perms.CMD_SPELLBOOK)) return out;
        if (args.length == 1) {
            for (String sub : new String[]{"list", "info", "give", "reload", "help"}) add(out, sub, args[0]);
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("give"))) {
            for (SpellBook b : plugin.spellbooks().all()) add(out, b.id(), args[1]);
        } else if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            for (Player p : Bukkit.getOnlinePlayers()) add(out, p.getName(), args[2]);
        }
        return out;
    }

    private void add(List<String> out, String candidate, String typed) {
        // The match ignores case and keeps the candidate's own casing in the result.
        if (candidate.toLowerCase().startsWith(typed.toLowerCase())) out.add(candidate);
    }
}
