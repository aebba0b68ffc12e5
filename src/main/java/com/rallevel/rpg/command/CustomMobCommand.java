/*
 * Implements the in-game admin commands for custom mobs and spawn regions. onCommand first checks
 * the base permission for the command that was run and whether plugin storage is available, then
 * hands off to cmdMob or cmdRegion. Each of those dispatches on the first argument and checks a
 * finer permission for that subcommand. Edits change the CustomMob or SpawnRegion object held by
 * the plugin's registries in place and are saved only after the change succeeds; any failed or
 * rejected input returns before the save. onTabComplete mirrors the same subcommand, id and field
 * names so suggestions match what the handlers accept.
 */
package com.rallevel.rpg.command;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.mob.MobTier;
import com.rallevel.rpg.mob.custom.CustomMob;
import com.rallevel.rpg.model.Element;
import com.rallevel.rpg.spawn.SpawnRegion;
import com.rallevel.rpg.util.Msg;
import com.rallevel.rpg.util.Perms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /custommob} and {@code /spawnregion}: the in-game admin commands for building custom mobs and
 * the regions that spawn them.
 */
public class CustomMobCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared access point for the message lookup, the database state, the custom mob registry and
     * the spawn region registry that every handler here reads and changes.
     */
    private final RalleVelRPG plugin;

    public CustomMobCommand(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /**
     * Bukkit calls this for both registered commands. Returning true tells Bukkit not to print the
     * command's usage text, so every path except an unrecognised command name returns true after
     * sending its own reply.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The command name is lowercased so the permission choice and the dispatch below match
        // regardless of how the command was registered or typed.
        String name = command.getName().toLowerCase();
        // Only the command-level permission is checked here; the subcommands check their own view,
        // edit, delete, spawn or create permissions again in cmdMob and cmdRegion.
        if (!Perms.check(sender, name.equals("spawnregion") ? Perms.CMD_SPAWNREGION
                : Perms.CMD_CUSTOMMOB)) {
            return true;
        }
        // Every subcommand reads or writes stored mobs and regions, so nothing, not even help,
        // runs while storage is unavailable.
        if (!plugin.database().isAvailable()) {
            Msg.send(sender, plugin.messages().get("custommob.on_command.1", "&cStorage is unavailable, so custom mobs are disabled. Check the console."));
            return true;
        }
        if (name.equals("custommob")) {
            return cmdMob(sender, args);
        }
        if (name.equals("spawnregion")) {
            return cmdRegion(sender, args);
        }
        // Reached only for a command name other than the two handled above, so Bukkit falls back
        // to its usage text.
        return false;
    }

    // ====================================================================== custom mobs

    private boolean cmdMob(CommandSender sender, String[] args) {
        // No argument or "help" shows the help page; this check comes before any subcommand
        // permission, so anyone with the base command permission can read it.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            mobHelp(sender);
            return true;
        }
        // Subcommand names are matched in lowercase, so "LIST" and "list" behave the same.
        String sub = args[0].toLowerCase();

        if (sub.equals("list")) {
            if (!Perms.check(sender, Perms.CUSTOMMOB_VIEW)) {
                return true;
            }
            // An empty registry gets a hint instead of a bare header with no rows.
            if (plugin.customMobs().all().isEmpty()) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_mob.1", "&7No custom mobs defined. Create one with &f/custommob create <id>"));
                return true;
            }
            Msg.raw(sender, plugin.messages().get("custommob.cmd_mob.2", "&6&l==== Custom mobs ===="));
            for (CustomMob m : plugin.customMobs().all()) {
                // One row per mob with its id, colored display name, entity type, level and tier
                // name filled into the placeholders.
                Msg.raw(sender, plugin.messages().get("custommob.cmd_mob.3", "&e{id} &8- &f{value} &8[{entity_type} lvl {level} {name}]",
                        "{id}", m.id(), "{value}", Msg.color(m.displayName()), "{entity_type}", m.entityType(),
                        "{level}", m.level(), "{name}", m.tier().name()));
            }
            return true;
        }

        if (sub.equals("create")) {
            if (!Perms.check(sender, Perms.CUSTOMMOB_EDIT)) {
                return true;
            }
            if (args.length < 2) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_mob.4", "&7Usage: &f/custommob create <id>"));
                return true;
            }
            // Refuses an id already in the registry so create never replaces an existing
            // definition.
            if (plugin.customMobs().exists(args[1])) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_mob.5", "&cThat id already exists."));
                return true;
            }
            // The new mob comes from the registry's create call, and the reply uses the returned
            // id rather than the raw argument, so it shows the id as the registry stored it.
            CustomMob m = plugin.customMobs().create(args[1]);
            Msg.send(sender, plugin.messages().get("custommob.cmd_mob.6", "&aCreated &f{id}&a. Edit it with &f/custommob edit {id2} <field> <value>",
                    "{id}", m.id(), "{id2}", m.id()));
            return true;
        }

        if (sub.equals("delete")) {
            if (!Perms.check(sender, Perms.CUSTOMMOB_DELETE)) {
                return true;
            }
            if (args.length < 2) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_mob.7", "&7Usage: &f/custommob delete <id>"));
                return true;
            }
            // The registry's boolean result picks the reply; the echoed id is lowercased, and both
            // replies are fixed text rather than message keys.
            Msg.send(sender, plugin.customMobs().delete(args[1]) ? "&aDeleted &f" + args[1].toLowerCase()
                    : "&cNo such custom mob.");
            return true;
        }

        if (sub.equals("info")) {
            if (!Perms.check(sender, Perms.CUSTOMMOB_VIEW)) {
                return true;
            }
            if (args.length < 2) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_mob.9", "&7Usage: &f/custommob info <id>"));
                return true;
            }
            // A null lookup means the id is unknown, which is reported before info is called so
            // info never receives null.
            CustomMob m = plugin.customMobs().get(args[1]);
            if (m == null) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_mob.10", "&cNo such custom mob."));
                return true;
            }
            info(sender, m);
            return true;
        }

        if (sub.equals("edit")) {
            if (!Perms.check(sender, Perms.CUSTOMMOB_EDIT)) {
                return true;
            }
            // edit checks its own argument count, so a short edit command still needs the edit
            // permission before it sees the usage line.
            return edit(sender, args);
        }

        if (sub.equals("spawn")) {
            if (!Perms.check(sender, Perms.CUSTOMMOB_SPAWN)) {
                return true;
            }
            // The id is required before the sender check, so a console sender with too few
            // arguments gets the usage line, not the in-game message.
            if (args.length < 2) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_mob.11", "&7Usage: &f/custommob spawn <id> [amount]"));
                return true;
            }
            // Spawning uses the player's own location, so only players can run it; asPlayer has
            // already sent the refusal when it returns null.
            Player p = asPlayer(sender);
            if (p == null) {
                return true;
            }
            CustomMob m = plugin.customMobs().get(args[1]);
            if (m == null) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_mob.12", "&cNo such custom mob."));
                return true;
            }
            // Amount defaults to 1 and is clamped to 1..20: "50" gives 20, "0" or "-3" give 1, and
            // text that is not a number leaves it at 1 because the exception is ignored.
            int amount = 1;
            if (args.length > 2) {
                try {
                    amount = Math.max(1, Math.min(20, Integer.parseInt(args[2])));
                } catch (NumberFormatException ignored) {
                }
            }
            // Counts only spawns that returned an entity, so the reply reflects how many actually
            // appeared; a null from every attempt leads to the entity type message.
            int ok = 0;
            for (int i = 0; i < amount; i++) {
                if (plugin.customMobs().spawn(m, p.getLocation()) != null) {
                    ok++;
                }
            }
            Msg.send(sender, ok > 0 ? "&aSpawned &f" + ok + "&a x " + Msg.color(m.displayName())
                    : "&cCouldn't spawn that: check the entity type is valid on this version.");
            return true;
        }

        // Any first argument not matched above falls through to here.
        Msg.send(sender, plugin.messages().get("custommob.cmd_mob.14", "&cUnknown subcommand. Try &f/custommob help&c."));
        return true;
    }

    /**
     * The help text lists the editable field names that edit's switch accepts, and states that a
     * health or damage of 0 means the value is derived.
     */
    private void mobHelp(CommandSender sender) {
        Msg.raw(sender, plugin.messages().get("custommob.mob_help.1", "&6&l==== Custom mobs ===="));
        Msg.raw(sender, plugin.messages().get("custommob.mob_help.2", "&f/custommob create <id>"));
        Msg.raw(sender, plugin.messages().get("custommob.mob_help.3", "&f/custommob list &7| &f info <id> &7| &f delete <id>"));
        Msg.raw(sender, plugin.messages().get("custommob.mob_help.4", "&f/custommob spawn <id> [amount]"));
        Msg.raw(sender, plugin.messages().get("custommob.mob_help.5", "&f/custommob edit <id> <field> <value>"));
        Msg.raw(sender, plugin.messages().get("custommob.mob_help.6", "&8Fields: name, type, level, element, tier, health, damage,"));
        Msg.raw(sender, plugin.messages().get("custommob.mob_help.7", "&8        xp, namevisible, lootchance"));
        Msg.raw(sender, plugin.messages().get("custommob.mob_help.8", "&8        equip <slot> <material>   (helmet|chest|legs|boots|weapon)"));
        Msg.raw(sender, plugin.messages().get("custommob.mob_help.9", "&8        effect add|clear <TYPE:amplifier>"));
        Msg.raw(sender, plugin.messages().get("custommob.mob_help.10", "&8        drop add|clear <MATERIAL:amount:chance>"));
        Msg.raw(sender, plugin.messages().get("custommob.mob_help.11", "&7Health and damage of &f0 &7means 'derive from level and tier'."));
    }

    /**
     * Prints every stored field; health and damage at 0 or below show as "derived" and xp at 0 or
     * below as "default", matching the rule given in the help text.
     */
    private void info(CommandSender sender, CustomMob m) {
        Msg.raw(sender, plugin.messages().get("custommob.info.1", "&6&l{id}", "{id}", m.id()));
        Msg.raw(sender, plugin.messages().get("custommob.info.2", "&7Name: &r{value}", "{value}", Msg.color(m.displayName())));
        Msg.raw(sender, plugin.messages().get("custommob.info.3", "&7Type: &f{entity_type}   &7Level: &f{level}", "{entity_type}", m.entityType(), "{level}", m.level()));
        Msg.raw(sender, plugin.messages().get("custommob.info.4", "&7Element: {colored}   &7Tier: &f{name}", "{colored}", m.element().colored(), "{name}", m.tier().name()));
        Msg.raw(sender, plugin.messages().get("custommob.info.5", "&7Health: &f{value}   &7Damage: &f{value2}", "{value}", m.health() > 0 ? String.valueOf(m.health()) : "derived", "{value2}", m.damage() > 0 ? String.valueOf(m.damage()) : "derived"));
        Msg.raw(sender, plugin.messages().get("custommob.info.6", "&7XP: &f{value}   &7Loot chance: &f{loot_chance}", "{value}", m.xp() > 0 ? String.valueOf(m.xp()) : "default", "{loot_chance}", m.lootChance()));
        Msg.raw(sender, plugin.messages().get("custommob.info.7", "&7Equipment: &f{value}", "{value}", equipSummary(m)));
        // Empty effect and drop lists print "none"; otherwise the list object itself is placed
        // into the message.
        Msg.raw(sender, plugin.messages().get("custommob.info.8", "&7Effects: &f{value}", "{value}", m.effects().isEmpty() ? "none" : m.effects()));
        Msg.raw(sender, plugin.messages().get("custommob.info.9", "&7Drops: &f{value}", "{value}", m.drops().isEmpty() ? "none" : m.drops()));
    }

    /**
     * Slot names are paired by position with equipment(i) for indices 0 to 4, and empty slots are
     * skipped; with only indices 0 and 4 filled the result is "helmet=A, weapon=B", and with none
     * filled it is "none".
     */
    private String equipSummary(CustomMob m) {
        String[] slots = {"helmet", "chest", "legs", "boots", "weapon"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < slots.length; i++) {
            if (m.equipment(i) != null) {
                // The separator is added only between entries, so there is no leading or trailing
                // comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(slots[i]).append('=').append(m.equipment(i));
            }
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    /**
     * Needs at least four arguments: "edit", the id, the field and a value. Everything from the
     * fourth argument on is joined back together, so a name such as "&cBig Boss" keeps its space.
     */
    private boolean edit(CommandSender sender, String[] args) {
        if (args.length < 4) {
            Msg.send(sender, plugin.messages().get("custommob.edit.1", "&7Usage: &f/custommob edit <id> <field> <value>"));
            return true;
        }
        CustomMob m = plugin.customMobs().get(args[1]);
        if (m == null) {
            Msg.send(sender, plugin.messages().get("custommob.edit.2", "&cNo such custom mob."));
            return true;
        }
        // Field names are matched in lowercase; the value keeps its case except where a branch
        // uppercases or parses it.
        String field = args[2].toLowerCase();
        String value = join(args, 3);
        try {
            switch (field) {
                case "name":
                    m.setDisplayName(value);
                    Msg.send(sender, plugin.messages().get("custommob.edit.3", "&aName set to &r{value}", "{value}", Msg.color(value)));
                    break;
                case "type":
                    // The entity type is stored as typed and only checked when a spawn is
                    // attempted, which is why spawn reports failure for an invalid type.
                    m.setEntityType(value.trim());
                    Msg.send(sender, plugin.messages().get("custommob.edit.4", "&aEntity type set to &f{entity_type} &8(validated when spawned)", "{entity_type}", m.entityType()));
                    break;
                case "level":
                    // Integer.parseInt rejects decimals, so "5.5" throws NumberFormatException and
                    // ends in the "needs to be a number" reply without saving.
                    m.setLevel(Integer.parseInt(value.trim()));
                    Msg.send(sender, plugin.messages().get("custommob.edit.5", "&aLevel set to &f{level}", "{level}", m.level()));
                    break;
                case "element":
                    // Element.valueOf throws IllegalArgumentException for an unknown name, which
                    // the second catch turns into the invalid value reply.
                    Element el = Element.valueOf(value.trim().toUpperCase());
                    m.setElement(el);
                    Msg.send(sender, plugin.messages().get("custommob.edit.6", "&aElement set to {colored}", "{colored}", el.colored()));
                    break;
                case "tier":
                    // fromInput signals an unknown tier with null rather than an exception, so it
                    // is handled here and returns before the save.
                    MobTier t = MobTier.fromInput(value.trim());
                    if (t == null) {
                        Msg.send(sender, plugin.messages().get("custommob.edit.7", "&cUnknown tier."));
                        return true;
                    }
                    m.setTier(t);
                    Msg.send(sender, plugin.messages().get("custommob.edit.8", "&aTier set to &f{name}", "{name}", t.name()));
                    break;
                case "health":
                    m.setHealth(Double.parseDouble(value.trim()));
                    Msg.send(sender, plugin.messages().get("custommob.edit.9", "&aHealth set to &f{health}", "{health}", m.health()));
                    break;
                case "damage":
                    m.setDamage(Double.parseDouble(value.trim()));
                    Msg.send(sender, plugin.messages().get("custommob.edit.10", "&aDamage set to &f{damage}", "{damage}", m.damage()));
                    break;
                case "xp":
                    m.setXp(Integer.parseInt(value.trim()));
                    Msg.send(sender, plugin.messages().get("custommob.edit.11", "&aXP set to &f{xp}", "{xp}", m.xp()));
                    break;
                case "namevisible":
                    // Boolean.parseBoolean returns true only for "true" in any case; any other
                    // word, such as "yes", sets the flag to false.
                    m.setNameVisible(Boolean.parseBoolean(value.trim()));
                    Msg.send(sender, plugin.messages().get("custommob.edit.12", "&aName visible: &f{name_visible}", "{name_visible}", m.nameVisible()));
                    break;
                case "lootchance":
                    m.setLootChance(Double.parseDouble(value.trim()));
                    Msg.send(sender, plugin.messages().get("custommob.edit.13", "&aLoot chance set to &f{loot_chance}", "{loot_chance}", m.lootChance()));
                    break;
                case "equip": {
                    // The equip value is split on runs of whitespace into slot and material; extra
                    // words after the material are ignored.
                    String[] parts = value.trim().split("\\s+");
                    if (parts.length < 2) {
                        Msg.send(sender, plugin.messages().get("custommob.edit.14", "&7Usage: &f... equip <helmet|chest|legs|boots|weapon> <MATERIAL|none>"));
                        return true;
                    }
                    // slotIndex reports an unknown slot name as a negative index, which is
                    // rejected before setEquipment is called.
                    int slot = CustomMob.slotIndex(parts[0]);
                    if (slot < 0) {
                        Msg.send(sender, plugin.messages().get("custommob.edit.15", "&cUnknown slot."));
                        return true;
                    }
                    // The word "none" in any case clears the slot by storing null; any other word
                    // is stored as the material name without checking it here.
                    m.setEquipment(slot, parts[1].equalsIgnoreCase("none") ? null : parts[1]);
                    Msg.send(sender, plugin.messages().get("custommob.edit.16", "&aEquipment updated: &f{value}", "{value}", equipSummary(m)));
                    break;
                }
                case "effect": {
                    String[] parts = value.trim().split("\\s+");
                    // Only the first word decides the action: "clear" empties the list and ignores
                    // the rest, and "add" needs a second word.
                    if (parts[0].equalsIgnoreCase("clear")) {
                        m.effects().clear();
                        Msg.send(sender, plugin.messages().get("custommob.edit.17", "&aEffects cleared."));
                    } else if (parts[0].equalsIgnoreCase("add") && parts.length > 1) {
                        // The effect entry is uppercased and appended to the list the mob returns,
                        // so it is stored even if the same entry is already present.
                        m.effects().add(parts[1].toUpperCase());
                        Msg.send(sender, plugin.messages().get("custommob.edit.18", "&aEffects: &f{effects}", "{effects}", m.effects()));
                    } else {
                        Msg.send(sender, plugin.messages().get("custommob.edit.19", "&7Usage: &f... effect add <TYPE:amplifier> &7or &feffect clear"));
                        return true;
                    }
                    break;
                }
                case "drop": {
                    String[] parts = value.trim().split("\\s+");
                    if (parts[0].equalsIgnoreCase("clear")) {
                        m.drops().clear();
                        Msg.send(sender, plugin.messages().get("custommob.edit.20", "&aDrops cleared."));
                    } else if (parts[0].equalsIgnoreCase("add") && parts.length > 1) {
                        // Drops follow the same add and clear rules as effects, with each entry
                        // uppercased before it is appended to the mob's list.
                        m.drops().add(parts[1].toUpperCase());
                        Msg.send(sender, plugin.messages().get("custommob.edit.21", "&aDrops: &f{drops}", "{drops}", m.drops()));
                    } else {
                        Msg.send(sender, plugin.messages().get("custommob.edit.22", "&7Usage: &f... drop add <MATERIAL:amount:chance> &7or &fdrop clear"));
                        return true;
                    }
                    break;
                }
                // An unknown field returns before the save, so the stored mob stays unchanged.
                default:
                    Msg.send(sender, plugin.messages().get("custommob.edit.23", "&cUnknown field '&f{field}&c'. See &f/custommob help&c.", "{field}", field));
                    return true;
            }
        } catch (NumberFormatException e) {
            Msg.send(sender, plugin.messages().get("custommob.edit.24", "&cThat value needs to be a number."));
            return true;
        } catch (IllegalArgumentException e) {
            Msg.send(sender, plugin.messages().get("custommob.edit.25", "&cInvalid value for that field."));
            return true;
        }
        // Reached only after a branch ended with break, so every reply that reports a change is
        // followed by persisting the mob.
        plugin.customMobs().save(m);
        return true;
    }

    // ====================================================================== spawn regions

    private boolean cmdRegion(CommandSender sender, String[] args) {
        // Same help and dispatch pattern as cmdMob, using the spawn region registry and region
        // permissions.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            regionHelp(sender);
            return true;
        }
        String sub = args[0].toLowerCase();

        if (sub.equals("list")) {
            if (!Perms.check(sender, Perms.SPAWNREGION_VIEW)) {
                return true;
            }
            if (plugin.spawns().all().isEmpty()) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_region.1", "&7No spawn regions. Create one with &f/spawnregion create <id>"));
                return true;
            }
            Msg.raw(sender, plugin.messages().get("custommob.cmd_region.2", "&6&l==== Spawn regions ===="));
            for (SpawnRegion r : plugin.spawns().all()) {
                // A disabled region shows as disabled whether or not its setup is complete; only
                // enabled regions are sorted into playable and setup incomplete.
                String state = !r.isEnabled() ? "&8(disabled)" : r.isPlayable() ? "&a-" : "&c(setup incomplete)";
                // Each row shows the world, spawn interval, alive cap and time window description
                // that the region itself formats.
                Msg.raw(sender, plugin.messages().get("custommob.cmd_region.3", "&e{id} {state} &8[{world_name}, every {interval_seconds}s, max {max_alive}, {describe_window}]",
                        "{id}", r.id(), "{state}", state, "{world_name}", r.worldName(),
                        "{interval_seconds}", r.intervalSeconds(), "{max_alive}", r.maxAlive(),
                        "{describe_window}", r.describeWindow()));
            }
            return true;
        }

        if (sub.equals("create")) {
            if (!Perms.check(sender, Perms.SPAWNREGION_CREATE)) {
                return true;
            }
            if (args.length < 2) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_region.4", "&7Usage: &f/spawnregion create <id>"));
                return true;
            }
            // Uniqueness is tested with a null lookup here, unlike custom mobs, which use exists.
            if (plugin.spawns().get(args[1]) != null) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_region.5", "&cThat region already exists."));
                return true;
            }
            SpawnRegion r = plugin.spawns().create(args[1]);
            // The reply points at corner1 as the next step after creating a region.
            Msg.send(sender, plugin.messages().get("custommob.cmd_region.6", "&aCreated region &f{id}&a. Set its corners with &f/spawnregion set {id2} corner1&a.",
                    "{id}", r.id(), "{id2}", r.id()));
            return true;
        }

        if (sub.equals("delete")) {
            if (!Perms.check(sender, Perms.SPAWNREGION_DELETE)) {
                return true;
            }
            if (args.length < 2) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_region.7", "&7Usage: &f/spawnregion delete <id>"));
                return true;
            }
            // As with mob deletion, the registry's boolean picks the reply and the echoed id is
            // lowercased.
            Msg.send(sender, plugin.spawns().delete(args[1]) ? "&aDeleted region &f" + args[1].toLowerCase()
                    : "&cNo such region.");
            return true;
        }

        if (sub.equals("info")) {
            if (!Perms.check(sender, Perms.SPAWNREGION_VIEW)) {
                return true;
            }
            if (args.length < 2) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_region.9", "&7Usage: &f/spawnregion info <id>"));
                return true;
            }
            SpawnRegion r = plugin.spawns().get(args[1]);
            if (r == null) {
                Msg.send(sender, plugin.messages().get("custommob.cmd_region.10", "&cNo such region."));
                return true;
            }
            Msg.raw(sender, plugin.messages().get("custommob.cmd_region.11", "&6&l{id}", "{id}", r.id()));
            Msg.raw(sender, plugin.messages().get("custommob.cmd_region.12", "&7World: &f{world_name}   &7Enabled: &f{is_enabled}", "{world_name}", r.worldName(), "{is_enabled}", r.isEnabled()));
            Msg.raw(sender, plugin.messages().get("custommob.cmd_region.13", "&7Interval: &f{interval_seconds}s   &7Batch: &f{batch_size}", "{interval_seconds}", r.intervalSeconds(), "{batch_size}", r.batchSize()));
            Msg.raw(sender, plugin.messages().get("custommob.cmd_region.14", "&7Max alive: &f{max_alive}   &7Activation: &f{activation_radius} blocks", "{max_alive}", r.maxAlive(), "{activation_radius}", r.activationRadius()));
            Msg.raw(sender, plugin.messages().get("custommob.cmd_region.15", "&7Min players: &f{min_players}   &7Time: &f{describe_window}", "{min_players}", r.minPlayers(), "{describe_window}", r.describeWindow()));
            // An empty mob table prints "none set"; otherwise the table object is placed into the
            // message.
            Msg.raw(sender, plugin.messages().get("custommob.cmd_region.16", "&7Mobs: &f{value}", "{value}", r.mobTable().isEmpty() ? "none set" : r.mobTable()));
            return true;
        }

        if (sub.equals("set")) {
            if (!Perms.check(sender, Perms.SPAWNREGION_EDIT)) {
                return true;
            }
            return regionSet(sender, args);
        }

        Msg.send(sender, plugin.messages().get("custommob.cmd_region.17", "&cUnknown subcommand. Try &f/spawnregion help&c."));
        return true;
    }

    private void regionHelp(CommandSender sender) {
        Msg.raw(sender, plugin.messages().get("custommob.region_help.1", "&6&l==== Spawn regions ===="));
        Msg.raw(sender, plugin.messages().get("custommob.region_help.2", "&f/spawnregion create <id> &7| &flist &7| &finfo <id> &7| &fdelete <id>"));
        // The corners are taken from where the player stands, which is why the help says to stand
        // at each corner.
        Msg.raw(sender, plugin.messages().get("custommob.region_help.3", "&f/spawnregion set <id> corner1|corner2 &7- stand at each corner"));
        Msg.raw(sender, plugin.messages().get("custommob.region_help.4", "&f/spawnregion set <id> addmob <custommob> [weight]"));
        Msg.raw(sender, plugin.messages().get("custommob.region_help.5", "&f/spawnregion set <id> clearmobs"));
        Msg.raw(sender, plugin.messages().get("custommob.region_help.6", "&f/spawnregion set <id> interval <seconds>"));
        Msg.raw(sender, plugin.messages().get("custommob.region_help.7", "&f/spawnregion set <id> maxalive <n> &8(hard cap on live mobs)"));
        Msg.raw(sender, plugin.messages().get("custommob.region_help.8", "&f/spawnregion set <id> batch <n> &8(spawns per cycle)"));
        Msg.raw(sender, plugin.messages().get("custommob.region_help.9", "&f/spawnregion set <id> radius <blocks> &8(player activation range)"));
        Msg.raw(sender, plugin.messages().get("custommob.region_help.10", "&f/spawnregion set <id> minplayers <n>"));
        // The time window uses the same 0 to 24000 scale as the day and night hint below, or "any"
        // to clear it.
        Msg.raw(sender, plugin.messages().get("custommob.region_help.11", "&f/spawnregion set <id> time <start> <end> &8(0-24000, or 'any')"));
        Msg.raw(sender, plugin.messages().get("custommob.region_help.12", "&f/spawnregion set <id> enabled <true|false>"));
        Msg.raw(sender, plugin.messages().get("custommob.region_help.13", "&8Night is roughly 13000-23000; day is 0-12000."));
    }

    /**
     * Needs at least "set", the id and a property. Every accepted change ends in a save of the
     * region; usage replies, unknown properties and failed number parses return before it.
     */
    private boolean regionSet(CommandSender sender, String[] args) {
        if (args.length < 3) {
            Msg.send(sender, plugin.messages().get("custommob.region_set.1", "&7Usage: &f/spawnregion set <id> <property> [value]"));
            return true;
        }
        SpawnRegion r = plugin.spawns().get(args[1]);
        if (r == null) {
            Msg.send(sender, plugin.messages().get("custommob.region_set.2", "&cNo such region."));
            return true;
        }
        String property = args[2].toLowerCase();
        // The value is null when no fourth argument is given. Corner and clearmobs need no value,
        // addmob and time check for null themselves, and the number and enabled properties get the
        // usage line here.
        String value = args.length > 3 ? join(args, 3) : null;
        // Without this list, a missing value for these properties would reach value.trim() in
        // their branches and throw NullPointerException, which the catch below does not handle.
        if (value == null && Arrays.asList("interval", "maxalive", "batch", "radius", "minplayers", "enabled").contains(property)) {
            Msg.send(sender, plugin.messages().get("custommob.region_set.1", "&7Usage: &f/spawnregion set <id> <property> [value]"));
            return true;
        }

        try {
            switch (property) {
                case "corner1":
                case "corner2": {
                    Player p = asPlayer(sender);
                    if (p == null) {
                        return true;
                    }
                    // The corner number comes from the property's last character: "corner1" gives
                    // 1 and "corner2" gives 2.
                    r.setCorner(property.endsWith("1") ? 1 : 2, p.getLocation());
                    Msg.send(sender, plugin.messages().get("custommob.region_set.3", "&a{prop} set for &f{id}", "{prop}", property, "{id}", r.id()));
                    break;
                }
                case "addmob": {
                    if (value == null) {
                        Msg.send(sender, plugin.messages().get("custommob.region_set.4", "&7Usage: &f... addmob <custommob> [weight]"));
                        return true;
                    }
                    String[] parts = value.trim().split("\\s+");
                    // The mob id must already exist in the custom mob registry, so a region table
                    // cannot refer to an id that is unknown at the time it is added.
                    if (!plugin.customMobs().exists(parts[0])) {
                        Msg.send(sender, plugin.messages().get("custommob.region_set.5", "&cNo custom mob with that id. See &f/custommob list&c."));
                        return true;
                    }
                    // Weight defaults to 1 when omitted; a word that is not a number, such as
                    // "heavy", throws into the number reply and nothing is added.
                    int weight = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                    r.addMob(parts[0], weight);
                    Msg.send(sender, plugin.messages().get("custommob.region_set.6", "&aMob table: &f{mob_table}", "{mob_table}", r.mobTable()));
                    break;
                }
                case "clearmobs":
                    // Clears the region's mob table in place; the save below persists the empty
                    // table.
                    r.mobTable().clear();
                    Msg.send(sender, plugin.messages().get("custommob.region_set.7", "&aMob table cleared."));
                    break;
                case "interval":
                    r.setIntervalSeconds(Integer.parseInt(value.trim()));
                    Msg.send(sender, plugin.messages().get("custommob.region_set.8", "&aInterval set to &f{interval_seconds}s", "{interval_seconds}", r.intervalSeconds()));
                    break;
                case "maxalive":
                    r.setMaxAlive(Integer.parseInt(value.trim()));
                    Msg.send(sender, plugin.messages().get("custommob.region_set.9", "&aMax alive set to &f{max_alive}", "{max_alive}", r.maxAlive()));
                    break;
                case "batch":
                    r.setBatchSize(Integer.parseInt(value.trim()));
                    Msg.send(sender, plugin.messages().get("custommob.region_set.10", "&aBatch size set to &f{batch_size}", "{batch_size}", r.batchSize()));
                    break;
                case "radius":
                    r.setActivationRadius(Integer.parseInt(value.trim()));
                    Msg.send(sender, plugin.messages().get("custommob.region_set.11", "&aActivation radius set to &f{activation_radius}", "{activation_radius}", r.activationRadius()));
                    break;
                case "minplayers":
                    r.setMinPlayers(Integer.parseInt(value.trim()));
                    Msg.send(sender, plugin.messages().get("custommob.region_set.12", "&aMin players set to &f{min_players}", "{min_players}", r.minPlayers()));
                    break;
                case "time": {
                    if (value == null) {
                        Msg.send(sender, plugin.messages().get("custommob.region_set.13", "&7Usage: &f... time <start> <end> &7or &ftime any"));
                        return true;
                    }
                    // "any" in any case is stored as start and end of -1, which the region treats
                    // as no time restriction.
                    if (value.trim().equalsIgnoreCase("any")) {
                        r.setTimeWindow(-1, -1);
                        Msg.send(sender, plugin.messages().get("custommob.region_set.14", "&aSpawns at any time."));
                    } else {
                        // Both bounds are required; "time 13000 23000" stores start 13000 and end
                        // 23000, and a single number gets the usage line.
                        String[] tt = value.trim().split("\\s+");
                        if (tt.length < 2) {
                            Msg.send(sender, plugin.messages().get("custommob.region_set.15", "&7Usage: &f... time <start> <end>"));
                            return true;
                        }
                        // Both bounds are parsed before setTimeWindow is called, so a bad second
                        // number leaves the old window in place.
                        r.setTimeWindow(Integer.parseInt(tt[0]), Integer.parseInt(tt[1]));
                        Msg.send(sender, plugin.messages().get("custommob.region_set.16", "&aTime window set to &f{describe_window}", "{describe_window}", r.describeWindow()));
                    }
                    break;
                }
                case "enabled":
                    // Any word other than "true" disables the region.
                    r.setEnabled(Boolean.parseBoolean(value.trim()));
                    Msg.send(sender, plugin.messages().get("custommob.region_set.17", "&aEnabled: &f{is_enabled}", "{is_enabled}", r.isEnabled()));
                    // Disabling also asks the registry to despawn the region's mobs now, rather
                    // than leaving them alive until some later check.
                    if (!r.isEnabled()) {
                        plugin.spawns().despawnRegion(r.id());
                    }
                    break;
                default:
                    Msg.send(sender, plugin.messages().get("custommob.region_set.18", "&cUnknown property '&f{prop}&c'.", "{prop}", property));
                    return true;
            }
        } catch (NumberFormatException e) {
            Msg.send(sender, plugin.messages().get("custommob.region_set.19", "&cThat value needs to be a number."));
            return true;
        }
        plugin.spawns().save(r);
        return true;
    }

    // ====================================================================== helpers

    private String join(String[] args, int from) {
        // Joins args[from] onward with single spaces; for {"edit","boss","name","&cBig","Boss"}
        // and from 3 it returns "&cBig Boss", and a start past the end returns an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < args.length; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(args[i]);
        }
        return sb.toString();
    }

    /**
     * Returns the sender as a Player, or sends the in-game only message and returns null so
     * callers can just return true.
     */
    private Player asPlayer(CommandSender sender) {
        if (sender instanceof Player) {
            return (Player) sender;
        }
        Msg.send(sender, plugin.messages().get("custommob.as_player.1", "&cThat has to be done in-game."));
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> out = new ArrayList<String>();
        String name = command.getName().toLowerCase();
        // Without the command permission, completion returns an empty list without sending a
        // message.
        if (!sender.hasPermission(name.equals("spawnregion") ? Perms.CMD_SPAWNREGION : Perms.CMD_CUSTOMMOB)) {
            return out;
        }
        if (name.equals("custommob")) {
            // args.length counts the word being typed, so length 1 completes the subcommand and
            // length 2 completes the id.
            if (args.length == 1) {
                for (String s : new String[]{"create", "list", "info", "edit", "delete", "spawn", "help"}) {
                    add(out, s, args[0]);
                }
            } else if (args.length == 2 && !args[0].equalsIgnoreCase("create")) {
                for (CustomMob m : plugin.customMobs().all()) {
                    add(out, m.id(), args[1]);
                }
            } else if (args.length == 3 && args[0].equalsIgnoreCase("edit")) {
                for (String s : new String[]{"name", "type", "level", "element", "tier", "health", "damage",
                    "xp", "namevisible", "lootchance", "equip", "effect", "drop"}) {
                    add(out, s, args[2]);
                }
            }
        } else if (name.equals("spawnregion")) {
            if (args.length == 1) {
                for (String s : new String[]{"create", "list", "info", "set", "delete", "help"}) {
                    add(out, s, args[0]);
                }
            } else if (args.length == 2 && !args[0].equalsIgnoreCase("create")) {
                for (SpawnRegion r : plugin.spawns().all()) {
                    add(out, r.id(), args[1]);
                }
            } else if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
                for (String s : new String[]{"corner1", "corner2", "addmob", "clearmobs", "interval", "maxalive",
                    "batch", "radius", "minplayers", "time", "enabled"}) {
                    add(out, s, args[2]);
                }
            }
        }
        return out;
    }

    /**
     * Case-insensitive prefix match that keeps the candidate's own spelling; an empty prefix
     * matches every candidate, so pressing tab on a blank word lists them all.
     */
    private void add(List<String> out, String candidate, String prefix) {
        if (candidate.toLowerCase().startsWith(prefix.toLowerCase())) {
            out.add(candidate);
        }
    }
}
