/*
 * Handles the RPG commands routed to this executor. onCommand routes on the command's registered
 * name to one private handler per command, and the /rpg admin tree routes again on its first
 * argument. Each handler checks its permission first. Where a player is needed, it narrows the
 * sender through asPlayer and loads the RpgPlayer record from the plugin's player store, then
 * reports back through the configurable message table, passing a built-in default text. Handlers
 * that change class, stats or level follow one order: change the record, recalculate maximums from
 * worn gear, then push health and the XP bar to the client. onTabComplete mirrors the same
 * argument shapes with prefix-filtered suggestions.
 */
package com.rallevel.rpg.command;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.item.ItemFactory;
import com.rallevel.rpg.item.ItemStats;
import com.rallevel.rpg.model.Rarity;
import com.rallevel.rpg.model.RpgClass;
import com.rallevel.rpg.model.StatType;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.util.Compat;
import com.rallevel.rpg.util.Msg;
import com.rallevel.rpg.util.Perms;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Executor and tab-completer for the RPG player commands, plus the
 * admin {@code /rpg} tree.
 */
public class RpgCommand implements CommandExecutor, TabCompleter {

    /**
     * Single access point for player records, config, messages, levels, skills, HUD and the
     * server. Handlers call its accessors at run time rather than caching what they return, so
     * each command sees whatever the plugin currently holds.
     */
    private final RalleVelRPG plugin;

    public RpgCommand(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Switches on Command.getName() rather than the typed label, so every alias reaches the
        // same handler. Each known handler returns true, which stops Bukkit printing the usage
        // text. Only an unmatched name returns false, letting Bukkit show the usage from the
        // command's registration.
        switch (command.getName().toLowerCase()) {
            case "class":     return cmdClass(sender, args);
            case "stats":     return cmdStats(sender, args);
            case "allocate":  return cmdAllocate(sender, args);
            case "skill":     return cmdSkill(sender);
            case "soul":      return cmdSoul(sender);
            case "hud":       return cmdHud(sender);
            case "rpgitem":   return cmdItem(sender, args);
            case "rpg":       return cmdRoot(sender, args);
            default:          return false;
        }
    }

    // ==========================================================================
    // /class
    // ==========================================================================

    private boolean cmdClass(CommandSender sender, String[] args) {
        // A failed permission check still returns true so Bukkit adds no usage line; every handler
        // below opens with this same pattern.
        if (!Perms.check(sender,Perms.CMD_CLASS)) return true;
        Player player = asPlayer(sender);
        // asPlayer has already told a non-player sender why the command was refused, so null just
        // ends the command here.
        if (player == null) return true;
        RpgPlayer rp = plugin.players().get(player);

        // /class with no argument = show the list.
        if (args.length == 0) {
            sendClassList(player, rp);
            return true;
        }

        // fromInput yields null for unrecognised text; the raw argument is echoed back in the
        // error rather than treated as a usage error.
        RpgClass chosen = RpgClass.fromInput(args[0]);
        if (chosen == null) {
            Msg.send(player,plugin.messages().get("rpg.cmd_class.1","&cUnknown class '&f{args_0}&c'. Use &f/class &cto list them.","{args_0}",args[0]));
            return true;
        }
        // A secret class is selectable through either the per-player unlock flag, which /rpg
        // unlock sets, or the CLASS_SECRET permission. sendClassList applies the same two-way test
        // when deciding what to list.
        boolean canSecret = rp.isDarkWizardUnlocked() || player.hasPermission(Perms.CLASS_SECRET);
        if (chosen.isSecret() && !canSecret) {
            Msg.send(player,plugin.messages().get("rpg.cmd_class.2","&8The {colored} &8is a secret class. It must be unlocked.","{colored}",chosen.colored()));
            Compat.error(player);
            return true;
        }

        // Captured before chooseClass changes the record, so the message below can tell a first
        // pick apart from a class change.
        boolean wasClassed = rp.hasClass();
        rp.chooseClass(chosen, plugin.config());

        // Refresh derived values and top the player up.
        rp.recalcMax(ItemStats.of(player));
        // Filling HP and SP only after recalcMax makes them match the new class's maximums;
        // filling first would top up to the previous maximums.
        rp.setCurrentHp(rp.getMaxHp());
        rp.setCurrentSp(rp.getMaxSp());
        // Pushes the record's health onto the Bukkit player, and applyXpBar does the same for the
        // vanilla XP bar, so the client reflects the new class at once.
        rp.applyDisplayHealth(player);
        plugin.levels().applyXpBar(player, rp);

        Compat.levelUp(player);
        Msg.send(player,plugin.messages().get("rpg.cmd_class.3","{value}{colored}&7!","{value}",wasClassed ? "&7Reincarnated as the " : "&7You are now the ","{colored}",chosen.colored()));
        Msg.raw(player,plugin.messages().get("rpg.cmd_class.4","&8{description}","{description}",chosen.description()));
        Msg.raw(player,plugin.messages().get("rpg.cmd_class.5","&7Signature skill: {color}{skill_name} &8(&f/skill &8or sneak + right-click)","{color}",chosen.color(),"{skill_name}",chosen.skillName()));
        // The /allocate hint is shown only when points remain after the class change.
        if (rp.getStatPoints() > 0) {
            Msg.raw(player,plugin.messages().get("rpg.cmd_class.6","&7You have &f{stat_points} &7stat points to spend: &f/allocate","{stat_points}",rp.getStatPoints()));
        }
        return true;
    }

    /**
     * Prints each class the player may see with its description, its four base stats and its
     * signature skill, then the player's current class if one is set. The base stats use the same
     * colours as the /stats sheet: STR red, DEX green, INT blue, VIT yellow.
     */
    private void sendClassList(Player player, RpgPlayer rp) {
        Msg.raw(player,plugin.messages().get("rpg.send_class_list.1","&6&l==== Classes ===="));
        for (RpgClass rc : RpgClass.values()) {
            if (rc.isSecret() && !rp.isDarkWizardUnlocked() && !player.hasPermission(Perms.CLASS_SECRET)) continue;
            Msg.raw(player,plugin.messages().get("rpg.send_class_list.2","{colored} &7- &o{description}","{colored}",rc.colored(),"{description}",rc.description()));
            // Built with & colour codes and passed through Msg.color before being substituted into
            // the line template.
            String stats = "&8[&cSTR " + rc.base(StatType.STRENGTH) + " &aDEX " + rc.base(StatType.DEXTERITY)
                    + " &9INT " + rc.base(StatType.INTELLIGENCE) + " &eVIT " + rc.base(StatType.VITALITY) + "&8]";
            Msg.raw(player,plugin.messages().get("rpg.send_class_list.3","   {value} &7skill: {color}{skill_name}","{value}",Msg.color(stats),"{color}",rc.color(),"{skill_name}",rc.skillName()));
        }
        Msg.raw(player,plugin.messages().get("rpg.send_class_list.4","&7Choose with &f/class <name>"));
        if (rp.hasClass()) {
            Msg.raw(player,plugin.messages().get("rpg.send_class_list.5","&8Current: {colored}","{colored}",rp.getRpgClass().colored()));
        }
    }

    // ==========================================================================
    // /stats
    // ==========================================================================

    private boolean cmdStats(CommandSender sender, String[] args) {
        if (!Perms.check(sender,Perms.CMD_STATS)) return true;

        // Viewing someone else's sheet needs STATS_OTHERS on top of CMD_STATS. Without it, any
        // argument is ignored and the sender sees their own sheet. This branch needs no Player
        // cast, so it also works from the console.
        if (args.length >= 1 && sender.hasPermission(Perms.STATS_OTHERS)) {
            // getPlayerExact only finds an online player whose name matches exactly, so partial or
            // offline names end in 'not found'.
            Player target = plugin.getServer().getPlayerExact(args[0]);
            if (target == null) {
                Msg.send(sender,plugin.messages().get("rpg.cmd_stats.1","&cPlayer not found: &f{args_0}","{args_0}",args[0]));
                return true;
            }
            // printSheet checks hasClass itself, which covers this other-player path.
            printSheet(sender, target, plugin.players().get(target));
            return true;
        }

        Player player = asPlayer(sender);
        if (player == null) return true;
        RpgPlayer rp = plugin.players().get(player);
        // Checked here so the sender gets the second-person 'you have no class' wording instead of
        // printSheet's third-person one.
        if (!rp.hasClass()) {
            Msg.send(player,plugin.messages().get("rpg.cmd_stats.2","&7You have no class yet. Use &f/class&7."));
            return true;
        }
        printSheet(player, player, rp);
        return true;
    }

    /**
     * Builds the character sheet for target and sends it to viewer, who may be a different player
     * or the console. Gear bonuses are read once and fed both to recalcMax and to the stat lines,
     * so the shown maximums and stat totals come from the same snapshot.
     */
    private void printSheet(CommandSender viewer, Player target, RpgPlayer rp) {
        if (!rp.hasClass()) {
            Msg.send(viewer,plugin.messages().get("rpg.print_sheet.1","&f{name} &7has no class.","{name}",target.getName()));
            return;
        }
        ItemStats.Bonuses gear = ItemStats.of(target);
        // recalcMax updates the record, so just viewing a sheet also refreshes the target's stored
        // maximums against the gear worn right now.
        rp.recalcMax(gear);
        // This code treats Integer.MAX_VALUE as the cap marker and shows MAX. Otherwise the
        // percentage uses floating division and rounds, e.g. 45 of 120 XP gives round(37.5) = 38%.
        int next = plugin.levels().xpToNext(rp.getLevel());
        String xpText = next == Integer.MAX_VALUE ? "MAX"
                : rp.getXp() + " / " + next + " (" + (int) Math.round(100.0 * rp.getXp() / next) + "%)";

        Msg.raw(viewer,plugin.messages().get("rpg.print_sheet.2","&6&l==== {name} ====","{name}",target.getName()));
        Msg.raw(viewer,plugin.messages().get("rpg.print_sheet.3","&7Class: {colored}  &7Level: &f{level}","{colored}",rp.getRpgClass().colored(),"{level}",rp.getLevel()));
        Msg.raw(viewer,plugin.messages().get("rpg.print_sheet.4","&7XP: &f{xp}","{xp}",xpText));
        // Current HP is rounded up and current SP rounded down, while the maximums round to
        // nearest. For example, 0.4 HP shows as 1 and 9.7 SP shows as 9.
        Msg.raw(viewer,plugin.messages().get("rpg.print_sheet.5","&cHP: &f{value} / {value2}   &bSP: &f{value3} / {value4}","{value}",(int) Math.ceil(rp.getCurrentHp()),"{value2}",(int) Math.round(rp.getMaxHp()),"{value3}",(int) Math.floor(rp.getCurrentSp()),"{value4}",(int) Math.round(rp.getMaxSp())));
        // Soul charge as a percentage of the configured soulMax. Math.max(1, ...) keeps a soulMax
        // of zero or less from dividing by zero. For example, a charge of 30 with max 120 shows
        // 25%.
        Msg.raw(viewer,plugin.messages().get("rpg.print_sheet.6","&dSoul: &f{value}%","{value}",(int) Math.round(100.0 * rp.getSoulCharge() / Math.max(1, plugin.config().soulMax))));
        Msg.raw(viewer,plugin.messages().get("rpg.print_sheet.7","&7Stats {value}:","{value}",gearNote(gear)));
        Msg.raw(viewer,plugin.messages().get("rpg.print_sheet.8","{value}   {value2}","{value}",statLine("STR", ChatColor.RED, rp, StatType.STRENGTH, gear),"{value2}",statLine("DEX", ChatColor.GREEN, rp, StatType.DEXTERITY, gear)));
        Msg.raw(viewer,plugin.messages().get("rpg.print_sheet.9","{value}   {value2}","{value}",statLine("INT", ChatColor.BLUE, rp, StatType.INTELLIGENCE, gear),"{value2}",statLine("VIT", ChatColor.YELLOW, rp, StatType.VITALITY, gear)));
        Msg.raw(viewer,plugin.messages().get("rpg.print_sheet.10","&7Unspent points: &f{stat_points}","{stat_points}",rp.getStatPoints()));
        // The cost is looked up by the class's enum name under the 'cost' key, with 10 passed as
        // the fallback.
        Msg.raw(viewer,plugin.messages().get("rpg.print_sheet.11","&7Skill: {color}{skill_name} &8(cost {value} SP)","{color}",rp.getRpgClass().color(),"{skill_name}",rp.getRpgClass().skillName(),"{value}",plugin.config().skillInt(rp.getRpgClass().name(), "cost", 10)));
    }

    /**
     * Returns the '(base + gear)' tag when gear changes anything: a nonzero sum of the four stat
     * bonuses, or a nonzero defense, max HP or max SP. The stat bonuses are added together before
     * the comparison, so +2 STR and -2 DEX sum to 0 and only the other three fields can then
     * trigger the tag.
     */
    private String gearNote(ItemStats.Bonuses g) {
        boolean any = g.stat(StatType.STRENGTH) + g.stat(StatType.DEXTERITY)
                + g.stat(StatType.INTELLIGENCE) + g.stat(StatType.VITALITY) != 0
                || g.defense != 0 || g.maxHp != 0 || g.maxSp != 0;
        return any ? "&8(base + gear)" : "";
    }

    /**
     * Formats one stat as its total, adding a base+bonus breakdown only when gear changes it. For
     * example, base 12 with +3 from gear gives 'STR 15 (12+3)', while base 12 with no bonus gives
     * just 'STR 12'.
     */
    private String statLine(String name, ChatColor color, RpgPlayer rp, StatType s, ItemStats.Bonuses g) {
        int base = rp.getBase(s);
        int bonus = g.stat(s);
        // The ChatColor value already carries its formatting code; the & codes in the rest of the
        // text are left for Msg.color to translate.
        String text = color + name + " &f" + (base + bonus);
        if (bonus != 0) text += " &8(" + base + "+" + bonus + ")";
        return Msg.color(text);
    }

    // ==========================================================================
    // /allocate
    // ==========================================================================

    private boolean cmdAllocate(CommandSender sender, String[] args) {
        if (!Perms.check(sender,Perms.CMD_ALLOCATE)) return true;
        Player player = asPlayer(sender);
        if (player == null) return true;
        RpgPlayer rp = plugin.players().get(player);
        if (!rp.hasClass()) {
            Msg.send(player,plugin.messages().get("rpg.cmd_allocate.1","&cChoose a class first with &f/class&c."));
            return true;
        }
        // With no arguments this prints usage and the current balance instead of picking a default
        // stat.
        if (args.length == 0) {
            Msg.send(player,plugin.messages().get("rpg.cmd_allocate.2","&7Usage: &f/allocate <str|dex|int|vit> [amount]&7. Points: &f{stat_points}","{stat_points}",rp.getStatPoints()));
            return true;
        }

        StatType stat = StatType.fromInput(args[0]);
        if (stat == null) {
            Msg.send(player,plugin.messages().get("rpg.cmd_allocate.3","&cUnknown stat '&f{args_0}&c'. Use str, dex, int or vit.","{args_0}",args[0]));
            return true;
        }

        // The amount defaults to 1 when omitted. A given amount must be positive and no larger
        // than the unspent points, so asking for 5 with 3 available is refused outright rather
        // than partly applied.
        int amount = 1;
        if (args.length >= 2) {
            // parseInt rejects both non-numeric text and values outside int range; both cases get
            // the 'must be a number' reply.
            try { amount = Integer.parseInt(args[1]); }
            catch (NumberFormatException ex) {
                Msg.send(player,plugin.messages().get("rpg.cmd_allocate.4","&cAmount must be a number."));
                return true;
            }
        }
        if (amount <= 0) {
            Msg.send(player,plugin.messages().get("rpg.cmd_allocate.5","&cAmount must be positive."));
            return true;
        }
        if (amount > rp.getStatPoints()) {
            Msg.send(player,plugin.messages().get("rpg.cmd_allocate.6","&cNot enough points. You have &f{stat_points}&c.","{stat_points}",rp.getStatPoints()));
            return true;
        }

        // The stat gain and the point deduction happen together, only after every check above has
        // passed, so a refused request changes neither.
        rp.addBase(stat, amount);
        rp.setStatPoints(rp.getStatPoints() - amount);
        // Refresh derived values after changing a base stat.
        rp.recalcMax(ItemStats.of(player));
        // Only the displayed health is refreshed here; current HP and SP are not topped up, unlike
        // /class and /rpg setlevel.
        rp.applyDisplayHealth(player);

        Compat.orb(player);
        Msg.send(player,plugin.messages().get("rpg.cmd_allocate.7","&aAllocated &f{amount} &ato &f{display} &7(now &f{value}&7). Points left: &f{stat_points}","{amount}",amount,"{display}",stat.display(),"{value}",rp.getBase(stat),"{stat_points}",rp.getStatPoints()));
        return true;
    }

    // ==========================================================================
    // /skill and /soul
    // ==========================================================================

    private boolean cmdSkill(CommandSender sender) {
        if (!Perms.check(sender,Perms.CMD_SKILL)) return true;
        Player player = asPlayer(sender);
        if (player == null) return true;
        // No class check is made in this handler; castClassSkill receives the record exactly as
        // loaded.
        plugin.skills().castClassSkill(player, plugin.players().get(player));
        return true;
    }

    private boolean cmdSoul(CommandSender sender) {
        if (!Perms.check(sender,Perms.CMD_SOUL)) return true;
        Player player = asPlayer(sender);
        if (player == null) return true;
        // As with /skill, the record goes straight to unleashSoul with no class or charge check
        // made here.
        plugin.skills().unleashSoul(player, plugin.players().get(player));
        return true;
    }

    // ==========================================================================
    // /hud
    // ==========================================================================

    private boolean cmdHud(CommandSender sender) {
        if (!Perms.check(sender,Perms.CMD_HUD)) return true;
        Player player = asPlayer(sender);
        if (player == null) return true;
        RpgPlayer rp = plugin.players().get(player);

        // Flips the stored flag. Hiding also calls hud().hide right away, while showing only sets
        // the flag and sends nothing to the HUD service from here.
        boolean show = !rp.isHudEnabled();
        rp.setHudEnabled(show);
        if (show) {
            Msg.send(player,plugin.messages().get("rpg.cmd_hud.2","&7HUD &ashown&7."));
        } else {
            plugin.hud().hide(player);
            Msg.send(player,plugin.messages().get("rpg.cmd_hud.1","&7HUD &chidden&7."));
        }
        return true;
    }

    // ==========================================================================
    // /rpgitem
    // ==========================================================================

    private boolean cmdItem(CommandSender sender, String[] args) {
        if (!Perms.check(sender,Perms.CMD_RPGITEM)) return true;
        Player player = asPlayer(sender);
        if (player == null) return true;

        // A rarity is required, while the slot is optional and chosen by ItemFactory.randomSlot
        // when left out.
        if (args.length == 0) {
            Msg.send(player,plugin.messages().get("rpg.cmd_item.1","&7Usage: &f/rpgitem <common|magic|rare|unique> [weapon|helmet|chestplate|leggings|boots]"));
            return true;
        }
        Rarity rarity = Rarity.fromInput(args[0]);
        if (rarity == null) {
            Msg.send(player,plugin.messages().get("rpg.cmd_item.2","&cUnknown rarity '&f{args_0}&c'.","{args_0}",args[0]));
            return true;
        }

        ItemFactory.Slot slot;
        if (args.length >= 2) {
            // The argument is upper-cased and matched against the Slot constant names, so 'helmet'
            // becomes HELMET; valueOf throws IllegalArgumentException for any other text.
            try { slot = ItemFactory.Slot.valueOf(args[1].toUpperCase()); }
            catch (IllegalArgumentException ex) {
                Msg.send(player,plugin.messages().get("rpg.cmd_item.3","&cUnknown slot '&f{args_1}&c'.","{args_1}",args[1]));
                return true;
            }
        } else {
            slot = ItemFactory.randomSlot();
        }

        // One item of the chosen rarity and slot is made per call. addItem returns the stacks that
        // did not fit, and those are what the loop drops.
        ItemStack item = ItemFactory.create(rarity, slot);
        // Falls back to dropping if the inventory is full.
        for (ItemStack overflow : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), overflow);
        }
        Compat.orb(player);
        Msg.send(player,plugin.messages().get("rpg.cmd_item.4","&7Generated a {color}{display} &7item.","{color}",rarity.color(),"{display}",rarity.display()));
        return true;
    }

    // ==========================================================================
    // /rpg  (help, reload, admin tools)
    // ==========================================================================

    private boolean cmdRoot(CommandSender sender, String[] args) {
        if (!Perms.check(sender,Perms.CMD_RPG)) return true;
        // Both no argument and 'help' show the help text to anyone holding CMD_RPG; sendHelp
        // filters the admin lines itself.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }
        // Matching is case-insensitive. Each subcommand checks its own permission, so CMD_RPG only
        // opens the tree.
        switch (args[0].toLowerCase()) {
            case "reload":    return subReload(sender);
            case "reset":     return subReset(sender, args);
            case "setlevel":  return subSetLevel(sender, args);
            case "addxp":     return subAddXp(sender, args);
            case "givesoul":  return subGiveSoul(sender, args);
            case "unlock":    return subUnlock(sender, args);
            default:
                Msg.send(sender,plugin.messages().get("rpg.cmd_root.1","&cUnknown subcommand. Use &f/rpg help&c."));
                return true;
        }
    }

    /**
     * Player commands are always listed, while each admin line needs its own permission. The admin
     * header prints only when at least one admin permission is held, so a sender without any sees
     * no empty section. The reset line is shown to RPG_RESET holders outside the admin block.
     */
    private void sendHelp(CommandSender sender) {
        Msg.raw(sender,plugin.messages().get("rpg.send_help.1","&6&l==== Shining Soul II RPG ===="));
        Msg.raw(sender,plugin.messages().get("rpg.send_help.2","&f/class &7- choose or view classes"));
        Msg.raw(sender,plugin.messages().get("rpg.send_help.3","&f/stats &7- view your character sheet"));
        Msg.raw(sender,plugin.messages().get("rpg.send_help.4","&f/allocate <stat> [n] &7- spend stat points"));
        Msg.raw(sender,plugin.messages().get("rpg.send_help.5","&f/skill &7- cast your class skill (or sneak + right-click)"));
        Msg.raw(sender,plugin.messages().get("rpg.send_help.6","&f/soul &7- unleash your charged Soul"));
        Msg.raw(sender,plugin.messages().get("rpg.send_help.7","&f/hud &7- toggle the sidebar"));
        if (Perms.has(sender,Perms.RPG_RESET)) {
            Msg.raw(sender,plugin.messages().get("rpg.send_help.8","&f/rpg reset [confirm] &7- wipe your character"));
        }
        if (Perms.has(sender,Perms.CMD_RPGITEM) || Perms.has(sender,Perms.RPG_RELOAD)
                || Perms.has(sender,Perms.RPG_SETLEVEL) || Perms.has(sender,Perms.RPG_ADDXP)
                || Perms.has(sender,Perms.RPG_GIVESOUL) || Perms.has(sender,Perms.RPG_UNLOCK)) {
            Msg.raw(sender,plugin.messages().get("rpg.send_help.9","&8--- admin ---"));
            if (Perms.has(sender,Perms.CMD_RPGITEM)) Msg.raw(sender,plugin.messages().get("rpg.send_help.10","&f/rpgitem <rarity> [slot]"));
            if (Perms.has(sender,Perms.RPG_SETLEVEL))    Msg.raw(sender,plugin.messages().get("rpg.send_help.11","&f/rpg setlevel <player> <level>"));
            if (Perms.has(sender,Perms.RPG_ADDXP))       Msg.raw(sender,plugin.messages().get("rpg.send_help.12","&f/rpg addxp <player> <amount>"));
            if (Perms.has(sender,Perms.RPG_GIVESOUL))    Msg.raw(sender,plugin.messages().get("rpg.send_help.13","&f/rpg givesoul <player>"));
            if (Perms.has(sender,Perms.RPG_UNLOCK))      Msg.raw(sender,plugin.messages().get("rpg.send_help.14","&f/rpg unlock <player> &7- unlock the secret class"));
            if (Perms.has(sender,Perms.RPG_RELOAD))      Msg.raw(sender,plugin.messages().get("rpg.send_help.15","&f/rpg reload"));
        }
    }

    private boolean subReload(CommandSender sender) {
        if (!Perms.check(sender,Perms.RPG_RELOAD)) return true;
        // reloadConfig() replaces the config object and config().load() reads the new one. The
        // prefix is set before messages load, and messages before scoreboard config.
        plugin.reloadConfig();
        plugin.config().load();
        Msg.setPrefix(plugin.config().messagePrefix);
        plugin.messages().load();
        plugin.scoreboardConfig().load();
        Msg.send(sender,plugin.messages().get("rpg.sub_reload.1","&aConfiguration reloaded."));
        return true;
    }

    /**
     * Wipes the sender's own character, but only when the second argument is literally 'confirm'.
     * Anything else, including no second argument, just prints the warning and changes nothing.
     */
    private boolean subReset(CommandSender sender, String[] args) {
        if (!Perms.check(sender,Perms.RPG_RESET)) return true;
        Player player = asPlayer(sender);
        if (player == null) return true;
        RpgPlayer rp = plugin.players().get(player);
        if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
            Msg.send(player,plugin.messages().get("rpg.sub_reset.1","&cThis wipes your class, level and stats. Type &f/rpg reset confirm &cto proceed."));
            return true;
        }
        rp.resetCharacter();
        // The sidebar is hidden and the HUD flag set back to the configured default.
        // resetCharacter is handed only the record, so the vanilla level and XP bar on the Bukkit
        // player are cleared here.
        plugin.hud().hide(player);
        rp.setHudEnabled(plugin.config().hudDefault);
        player.setLevel(0);
        player.setExp(0f);
        Msg.send(player,plugin.messages().get("rpg.sub_reset.2","&7Your character has been reset. Choose a class with &f/class&7."));
        return true;
    }

    private boolean subSetLevel(CommandSender sender, String[] args) {
        if (!Perms.check(sender,Perms.RPG_SETLEVEL)) return true;
        // Needs both a player name and a level. The target must be online and already have a
        // class, since points are re-derived from the class's base stats below.
        if (args.length < 3) {
            Msg.send(sender,plugin.messages().get("rpg.sub_set_level.1","&7Usage: &f/rpg setlevel <player> <level>"));
            return true;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            Msg.send(sender,plugin.messages().get("rpg.sub_set_level.2","&cPlayer not found."));
            return true;
        }
        RpgPlayer rp = plugin.players().get(target);
        if (!rp.hasClass()) {
            Msg.send(sender,plugin.messages().get("rpg.sub_set_level.3","&cThat player has no class."));
            return true;
        }
        int level;
        try { level = Integer.parseInt(args[2]); }
        catch (NumberFormatException ex) {
            Msg.send(sender,plugin.messages().get("rpg.sub_set_level.4","&cLevel must be a number."));
            return true;
        }
        // Clamps into 1..maxLevel. With maxLevel 50, for example, 999 becomes 50 and -3 becomes 1.
        level = Math.max(1, Math.min(level, plugin.config().maxLevel));
        rp.setLevel(level);
        // Progress within the level is discarded, so the target starts the new level at zero XP.
        rp.setXp(0);
        // Re-derive points rather than granting them on top: give back everything
        // a level entitles the player to, minus what is already spent above base.
        rp.setStatPoints(Math.max(0, (level - 1) * plugin.config().statPointsPerLevel
                - spentAboveBase(rp)));
        // Same refresh order as /class, applied to the target rather than to the sender.
        rp.recalcMax(ItemStats.of(target));
        rp.setCurrentHp(rp.getMaxHp());
        rp.setCurrentSp(rp.getMaxSp());
        rp.applyDisplayHealth(target);
        plugin.levels().applyXpBar(target, rp);
        Msg.send(sender,plugin.messages().get("rpg.sub_set_level.5","&aSet &f{name} &ato level &f{lvl}&a.","{name}",target.getName(),"{lvl}",level));
        Msg.send(target,plugin.messages().get("rpg.sub_set_level.6","&7An admin set your level to &f{lvl}&7.","{lvl}",level));
        return true;
    }

    /**
     * Sums, per stat, how far the current base is above the class's starting base; a stat below
     * its class base counts as 0, not a negative. For example, class base STR 10 and DEX 5 with
     * current STR 14 and DEX 5 gives 4. setlevel to level 6 at 3 points per level then leaves (6 -
     * 1) * 3 - 4 = 11 unspent.
     */
    private int spentAboveBase(RpgPlayer rp) {
        int spent = 0;
        for (StatType s : StatType.values()) {
            spent += Math.max(0, rp.getBase(s) - rp.getRpgClass().base(s));
        }
        return spent;
    }

    private boolean subAddXp(CommandSender sender, String[] args) {
        if (!Perms.check(sender,Perms.RPG_ADDXP)) return true;
        if (args.length < 3) {
            Msg.send(sender,plugin.messages().get("rpg.sub_add_xp.1","&7Usage: &f/rpg addxp <player> <amount>"));
            return true;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            Msg.send(sender,plugin.messages().get("rpg.sub_add_xp.2","&cPlayer not found."));
            return true;
        }
        RpgPlayer rp = plugin.players().get(target);
        if (!rp.hasClass()) {
            Msg.send(sender,plugin.messages().get("rpg.sub_add_xp.3","&cThat player has no class."));
            return true;
        }
        int amount;
        try { amount = Integer.parseInt(args[2]); }
        catch (NumberFormatException ex) {
            Msg.send(sender,plugin.messages().get("rpg.sub_add_xp.4","&cAmount must be a number."));
            return true;
        }
        // addXp applies the XP and handles any level-ups itself, returning how many levels were
        // gained; the count is added to the reply only when it is above zero.
        int gained = plugin.levels().addXp(target, rp, amount);
        Msg.send(sender,plugin.messages().get("rpg.sub_add_xp.5","&aGave &f{amt} &aXP to &f{name}{value}&a.","{amt}",amount,"{name}",target.getName(),"{value}",gained > 0 ? " &7(+" + gained + " levels)" : ""));
        return true;
    }

    private boolean subGiveSoul(CommandSender sender, String[] args) {
        if (!Perms.check(sender,Perms.RPG_GIVESOUL)) return true;
        if (args.length < 2) {
            Msg.send(sender,plugin.messages().get("rpg.sub_give_soul.1","&7Usage: &f/rpg givesoul <player>"));
            return true;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            Msg.send(sender,plugin.messages().get("rpg.sub_give_soul.2","&cPlayer not found."));
            return true;
        }
        RpgPlayer rp = plugin.players().get(target);
        // Sets the charge straight to the configured soulMax. Unlike setlevel and addxp, the
        // target needs no class.
        rp.setSoulCharge(plugin.config().soulMax);
        Msg.send(sender,plugin.messages().get("rpg.sub_give_soul.3","&aFully charged &f{name}&a's Soul.","{name}",target.getName()));
        Msg.send(target,plugin.messages().get("rpg.sub_give_soul.4","&5Your Soul is fully charged! Use &f/soul&5."));
        return true;
    }

    private boolean subUnlock(CommandSender sender, String[] args) {
        if (!Perms.check(sender,Perms.RPG_UNLOCK)) return true;
        if (args.length < 2) {
            Msg.send(sender,plugin.messages().get("rpg.sub_unlock.1","&7Usage: &f/rpg unlock <player>"));
            return true;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            Msg.send(sender,plugin.messages().get("rpg.sub_unlock.2","&cPlayer not found."));
            return true;
        }
        RpgPlayer rp = plugin.players().get(target);
        // Only sets the flag. The player still picks the class through /class, where this flag
        // satisfies the secret-class test.
        rp.setDarkWizardUnlocked(true);
        Msg.send(sender,plugin.messages().get("rpg.sub_unlock.3","&aUnlocked the secret class for &f{name}&a.","{name}",target.getName()));
        Msg.send(target,plugin.messages().get("rpg.sub_unlock.4","&5You have unlocked the &dDark Wizard&5! Use &f/class dark_wizard&5."));
        return true;
    }

    /**
     * Returns the sender as a Player, or messages the sender and returns null. Callers must stop
     * on null.
     */
    private Player asPlayer(CommandSender sender) {
        if (sender instanceof Player) return (Player) sender;
        Msg.send(sender,plugin.messages().get("rpg.as_player.1","&cThat command can only be used by a player."));
        return null;
    }

    // ==========================================================================
    // Tab completion
    // ==========================================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Switches on the registered name, as onCommand does. Unlisted commands and unhandled
        // argument positions return an empty list, which in Bukkit means no suggestions at all
        // rather than the default player names.
        String name = command.getName().toLowerCase();
        List<String> out = new ArrayList<>();

        if (name.equals("class") && args.length == 1) {
            for (RpgClass rc : RpgClass.values()) {
                // Only the CLASS_SECRET permission is consulted here; the per-player unlock flag
                // is not read during completion.
                if (rc.isSecret() && !sender.hasPermission(Perms.CLASS_SECRET)) continue;
                add(out, rc.name().toLowerCase(), args[0]);
            }
        } else if (name.equals("allocate") && args.length == 1) {
            // Suggests each stat's abbreviation, lower-cased.
            for (StatType s : StatType.values()) add(out, s.abbrev().toLowerCase(), args[0]);
        } else if (name.equals("rpgitem")) {
            if (args.length == 1) {
                for (Rarity r : Rarity.values()) add(out, r.name().toLowerCase(), args[0]);
            } else if (args.length == 2) {
                for (ItemFactory.Slot s : ItemFactory.Slot.values()) add(out, s.name().toLowerCase(), args[1]);
            }
        } else if (name.equals("rpg") && args.length == 1) {
            // 'help' is always offered; the other subcommands appear only for senders holding the
            // matching permission, as in sendHelp.
            add(out, "help", args[0]);
            if (Perms.has(sender,Perms.RPG_RESET))     add(out, "reset", args[0]);
            if (Perms.has(sender,Perms.RPG_RELOAD))    add(out, "reload", args[0]);
            if (Perms.has(sender,Perms.RPG_SETLEVEL))  add(out, "setlevel", args[0]);
            if (Perms.has(sender,Perms.RPG_ADDXP))     add(out, "addxp", args[0]);
            if (Perms.has(sender,Perms.RPG_GIVESOUL))  add(out, "givesoul", args[0]);
            if (Perms.has(sender,Perms.RPG_UNLOCK))    add(out, "unlock", args[0]);
        }

        return out;
    }

    /**
     * Adds candidate when it starts with the lower-cased typed text. Candidates are passed in
     * lower case, so 'RE' matches both 'reset' and 'reload', and an empty typed string matches
     * every candidate.
     */
    private void add(List<String> out, String candidate, String typed) {
        if (candidate.startsWith(typed.toLowerCase())) out.add(candidate);
    }
}
