/*
 * Handles the /dungeon, /party, /essence and /catacombs commands, plus their tab completion, by
 * routing each one from onCommand to a private handler per subcommand. Most handlers first check a
 * permission through Perms and, where a player is required, use asPlayer, stopping quietly if
 * either check fails. The one piece of state this class holds is the chosenRoles map: /dungeon
 * role writes it, and /dungeon enter reads it to pass roles for the party into the dungeon
 * manager's start. Floor editing under /dungeon set changes the floor object in place and calls
 * save after each accepted property. All text comes from plugin.messages(), which takes a key,
 * default text and placeholder name/value pairs.
 */
package com.rallevel.rpg.command;

import com.rallevel.rpg.RalleVelRPG;
import com.rallevel.rpg.dungeon.DungeonClass;
import com.rallevel.rpg.dungeon.DungeonFloor;
import com.rallevel.rpg.dungeon.DungeonRun;
import com.rallevel.rpg.dungeon.Essence;
import com.rallevel.rpg.gui.PartyFinderGui;
import com.rallevel.rpg.party.PartyManager;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.util.Msg;
import com.rallevel.rpg.util.Perms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Dungeon commands: /dungeon, /party, /essence, /catacombs. Admin floor-building
 * lives under {@code /dungeon set ...}. Tab completion included.
 */
public class DungeonCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to every collaborator used below: dungeons(), parties(), players(), messages()
     * and dungeonLevels().
     */
    private final RalleVelRPG plugin;
    /**
     * Pending role picks keyed by player UUID. This class only adds or overwrites entries, so a
     * pick carries over to every later /dungeon enter until the player picks again.
     */
    private final Map<UUID, DungeonClass> chosenRoles = new HashMap<>();

    public DungeonCommand(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Dispatches on the registered command name rather than the typed label, so aliases reach
        // the same handler. Returning false for an unknown name lets Bukkit print the command's
        // usage text.
        switch (cmd.getName().toLowerCase()) {
            case "dungeon": return cmdDungeon(sender, args);
            case "party": return cmdParty(sender, args);
            case "essence": return cmdEssence(sender);
            case "catacombs": return cmdCatacombs(sender);
            default: return false;
        }
    }

    // =================================================================
    // /dungeon
    // =================================================================

    private boolean cmdDungeon(CommandSender sender, String[] args) {
        // Returns true even when denied, so Bukkit does not add its usage message on top.
        if (!Perms.check(sender, Perms.CMD_DUNGEON)) return true;
        // Both a bare /dungeon and /dungeon help show the help list.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }
        // The subcommand is lower-cased, so /dungeon LIST and /dungeon list behave the same.
        switch (args[0].toLowerCase()) {
            case "list":   return listFloors(sender);
            case "info":   return floorInfo(sender, args);
            case "role":   return chooseRole(sender, args);
            case "enter":  return enter(sender, args);
            case "leave":  return leaveRun(sender);
            case "score":  return score(sender);
            case "finder": return openFinder(sender);
            case "set":    return setup(sender, args);
            case "save":   return saveFloors(sender);
            case "reload": return reloadFloors(sender);
            default:
                Msg.send(sender, plugin.messages().get("dungeon_cmd.cmd_dungeon.1", "&cUnknown subcommand. Try &f/dungeon help&c."));
                return true;
        }
    }

    private void help(CommandSender sender) {
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.1", "&5&l==== Dungeons ===="));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.2", "&f/dungeon list &7- available floors"));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.3", "&f/dungeon info <floor> &7- requirements and rewards"));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.4", "&f/dungeon role <role> &7- pick Healer/Mage/Berserk/Archer/Tank"));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.5", "&f/dungeon enter <floor> &7- start a run with your party"));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.6", "&f/dungeon score &7- live score for your run"));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.7", "&f/dungeon finder &7(or &f/party finder&7) - browse the party finder GUI"));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.8", "&f/dungeon leave &7- abandon the run"));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.9", "&f/party &7- group up before entering"));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.10", "&f/catacombs &7and &f/essence &7- your progression"));
        // The admin header appears if the sender holds any one of the three admin permissions.
        // Each admin line below it is then gated by its own permission, so a sender with only the
        // save permission sees the header and the save line alone.
        boolean admin = Perms.has(sender, Perms.DUNGEON_BUILD) || Perms.has(sender, Perms.DUNGEON_SAVE) || Perms.has(sender, Perms.DUNGEON_RELOAD);
        if (admin) {
            Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.11", "&8--- admin ---"));
            if (Perms.has(sender, Perms.DUNGEON_BUILD)) {
                Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.12", "&f/dungeon set <floor> <corner1|corner2|entrance|exit|boss>"));
                Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.13", "&f/dungeon set <floor> <addspawn|addsecret|clearspawns|clearsecrets>"));
                Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.14", "&f/dungeon set <floor> <name|moblevel|mobtypes|bossname> <value>"));
            }
            if (Perms.has(sender, Perms.DUNGEON_SAVE)) Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.15", "&f/dungeon save"));
            if (Perms.has(sender, Perms.DUNGEON_RELOAD)) Msg.raw(sender, plugin.messages().get("dungeon_cmd.help.16", "&f/dungeon reload"));
        }
    }

    private boolean listFloors(CommandSender sender) {
        // Lines are listed in whatever order this map iterates.
        Map<String, DungeonFloor> floors = plugin.dungeons().floors();
        if (floors.isEmpty()) {
            Msg.send(sender, plugin.messages().get("dungeon_cmd.list_floors.1", "&7No floors are defined yet."));
            return true;
        }
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.list_floors.2", "&5&l==== Floors ===="));
        for (DungeonFloor f : floors.values()) {
            // Each line's status marker comes from isPlayable; floors that fail it are still
            // listed, just tagged as incomplete.
            String ready = f.isPlayable() ? "&a-" : "&c(setup incomplete)";
            Msg.raw(sender, plugin.messages().get("dungeon_cmd.list_floors.3", "&d{id} &7{display_name} {status} &8[lvl {required_level}+, cata {required_catacombs_level}+]", "{id}", f.id(), "{display_name}", f.displayName(), "{status}", ready, "{required_level}", f.requiredLevel(), "{required_catacombs_level}", f.requiredCatacombsLevel()));
        }
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.list_floors.4", "&7Enter one with &f/dungeon enter <floor>"));
        return true;
    }

    /**
     * Looks up the floor named by args[1] and prints its requirements, waves, boss, secrets, par
     * time and rewards.
     */
    private boolean floorInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            Msg.send(sender, plugin.messages().get("dungeon_cmd.floor_info.1", "&7Usage: &f/dungeon info <floor>"));
            return true;
        }
        DungeonFloor f = plugin.dungeons().floor(args[1]);
        if (f == null) {
            Msg.send(sender, plugin.messages().get("dungeon_cmd.floor_info.2", "&cNo such floor."));
            return true;
        }
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.floor_info.3", "&5&l{display_name}{value}", "{display_name}", f.displayName(), "{value}", (f.masterMode() ? " &c(Master)" : "")));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.floor_info.4", "&7Requires: level &f{required_level}&7, Catacombs &f{required_catacombs_level}", "{required_level}", f.requiredLevel(), "{required_catacombs_level}", f.requiredCatacombsLevel()));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.floor_info.5", "&7Party size: up to &f{max_party_size}", "{max_party_size}", f.maxPartySize()));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.floor_info.6", "&7Waves: &f{waves} &7x &f{mobs_per_wave} &7monsters at level &f{mob_level}", "{waves}", f.waves(), "{mobs_per_wave}", f.mobsPerWave(), "{mob_level}", f.mobLevel()));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.floor_info.7", "&7Boss: &c{boss_name} &7(level &f{boss_level}&7)", "{boss_name}", f.bossName(), "{boss_level}", f.bossLevel()));
        // Par time is shown in whole minutes by integer division. For example, 330 seconds shows
        // as 5m, with the 30 seconds dropped.
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.floor_info.8", "&7Secrets: &b{size}   &7Par time: &f{value}m", "{size}", f.secrets().size(), "{value}", f.parTimeSeconds() / 60));
        Msg.raw(sender, plugin.messages().get("dungeon_cmd.floor_info.9", "&7Reward: &f{essence_reward} {essence_type} essence&7, &f{catacombs_xp} &7Catacombs XP", "{essence_reward}", f.essenceReward(), "{essence_type}", f.essenceType(), "{catacombs_xp}", f.catacombsXp()));
        // The list of missing setup steps is printed only for floors that are not playable.
        if (!f.isPlayable()) Msg.raw(sender, plugin.messages().get("dungeon_cmd.floor_info.10", "&cIncomplete setup: &f{missing_setup}", "{missing_setup}", f.missingSetup()));
        return true;
    }

    /**
     * With no role argument, this lists every role with the player's current level in it. With an
     * argument, it stores the parsed role for the next run.
     */
    private boolean chooseRole(CommandSender sender, String[] args) {
        Player p = asPlayer(sender);
        if (p == null) return true;
        if (args.length < 2) {
            Msg.raw(p, plugin.messages().get("dungeon_cmd.choose_role.1", "&5&lDungeon roles"));
            for (DungeonClass dc : DungeonClass.values()) {
                RpgPlayer rp = plugin.players().get(p);
                Msg.raw(p, plugin.messages().get("dungeon_cmd.choose_role.2", "{colored} &8(lvl {value})&7 - {description}", "{colored}", dc.colored(), "{value}", rp.getRoleLevel(dc), "{description}", dc.description()));
            }
            Msg.raw(p, plugin.messages().get("dungeon_cmd.choose_role.3", "&7Pick with &f/dungeon role <name>"));
            return true;
        }
        // fromInput returns null for text it does not recognise, and the branch below reports that
        // as an unknown role.
        DungeonClass dc = DungeonClass.fromInput(args[1]);
        if (dc == null) {
            Msg.send(p, plugin.messages().get("dungeon_cmd.choose_role.4", "&cUnknown role."));
            return true;
        }
        // Only the pick is recorded here; nothing checks the player's party or an active run. The
        // pick takes effect when a /dungeon enter includes this player.
        chosenRoles.put(p.getUniqueId(), dc);
        Msg.send(p, plugin.messages().get("dungeon_cmd.choose_role.5", "&7Role set to {colored}&7 for your next run.", "{colored}", dc.colored()));
        return true;
    }

    /**
     * Builds the group and role map for a run and hands them to the dungeon manager. That call
     * does any further validation.
     */
    private boolean enter(CommandSender sender, String[] args) {
        Player p = asPlayer(sender);
        if (p == null) return true;
        if (args.length < 2) {
            Msg.send(p, plugin.messages().get("dungeon_cmd.enter.1", "&7Usage: &f/dungeon enter <floor>"));
            return true;
        }
        DungeonFloor floor = plugin.dungeons().floor(args[1]);
        if (floor == null) {
            Msg.send(p, plugin.messages().get("dungeon_cmd.enter.2", "&cNo such floor. See &f/dungeon list&c."));
            return true;
        }
        // build the party (solo if not in one)
        PartyManager.Party party = plugin.parties().partyOf(p.getUniqueId());
        List<Player> players = new ArrayList<>();
        // With no party, the run is solo: the list holds just the sender.
        if (party == null) {
            players.add(p);
        } else {
            // In a party, only the leader may start, which stops members from launching a run for
            // everyone.
            if (!plugin.parties().isLeader(p.getUniqueId())) {
                Msg.send(p, plugin.messages().get("dungeon_cmd.enter.3", "&cOnly the party leader can start a dungeon."));
                return true;
            }
            // The player list is exactly what onlineMembers returns for the party; the sender is
            // not added separately.
            players.addAll(plugin.parties().onlineMembers(party));
        }
        // gather chosen roles for those who picked
        Map<UUID, DungeonClass> roles = new HashMap<>();
        // Only members with a stored pick get an entry. Members who never used /dungeon role are
        // simply missing from the map, so start decides their role.
        for (Player m : players) {
            DungeonClass dc = chosenRoles.get(m.getUniqueId());
            if (dc != null) roles.put(m.getUniqueId(), dc);
        }
        // No level, party-size or playability check happens in this class. start returns null on
        // success or an error text, and only the sender sees that text.
        String err = plugin.dungeons().start(floor, players, roles);
        if (err != null) Msg.send(p, plugin.messages().get("dungeon_cmd.enter.4", "&c{error}", "{error}", err));
        return true;
    }

    private boolean leaveRun(CommandSender sender) {
        Player p = asPlayer(sender);
        if (p == null) return true;
        // The isInRun guard gives a friendly message instead of calling leave for a player who has
        // no run.
        if (!plugin.dungeons().isInRun(p.getUniqueId())) {
            Msg.send(p, plugin.messages().get("dungeon_cmd.leave_run.1", "&7You aren't in a dungeon."));
            return true;
        }
        plugin.dungeons().leave(p, false);
        return true;
    }

    /**
     * Shared by /dungeon finder and /party finder. The finder permission is checked before the
     * player check, so a console sender without the permission gets only the permission response.
     */
    private boolean openFinder(CommandSender sender) {
        if (!Perms.check(sender, Perms.DUNGEON_FINDER)) return true;
        Player p = asPlayer(sender);
        if (p == null) return true;
        PartyFinderGui.open(plugin, p, 0, null);
        return true;
    }

    /**
     * Prints a live snapshot of the sender's run. Every figure, including the time, sub-scores,
     * total and grade, is computed by DungeonRun; this method only formats it.
     */
    private boolean score(CommandSender sender) {
        Player p = asPlayer(sender);
        if (p == null) return true;
        DungeonRun run = plugin.dungeons().runOf(p.getUniqueId());
        if (run == null) {
            Msg.send(p, plugin.messages().get("dungeon_cmd.score.1", "&7You aren't in a dungeon."));
            return true;
        }
        Msg.raw(p, plugin.messages().get("dungeon_cmd.score.2", "&5&l{display_name} &8- {formatted_time}", "{display_name}", run.floor().displayName(), "{formatted_time}", run.formattedTime()));
        Msg.raw(p, plugin.messages().get("dungeon_cmd.score.3", "&7Wave &f{wave}&7/&f{waves}   &7Deaths: &f{deaths}", "{wave}", run.wave(), "{waves}", run.floor().waves(), "{deaths}", run.deaths()));
        Msg.raw(p, plugin.messages().get("dungeon_cmd.score.4", "&7Secrets: &b{size}&7/&b{total_secrets}", "{size}", run.secretsFound().size(), "{total_secrets}", run.totalSecrets()));
        Msg.raw(p, plugin.messages().get("dungeon_cmd.score.5", "&7Skill &f{skill_score} &7Explore &f{explore_score} &7Speed &f{speed_score} &7Bonus &f{bonus_score}", "{skill_score}", run.skillScore(), "{explore_score}", run.exploreScore(), "{speed_score}", run.speedScore(), "{bonus_score}", run.bonusScore()));
        Msg.raw(p, plugin.messages().get("dungeon_cmd.score.6", "&7Score: &f{total_score}  &7Grade: {grade_color}&l{grade}", "{total_score}", run.totalScore(), "{grade_color}", run.gradeColor(), "{grade}", run.grade()));
        return true;
    }

    // ---------- admin floor setup ----------

    private boolean setup(CommandSender sender, String[] args) {
        // Requires the build permission and a player sender, because most properties are taken
        // from the sender's current location.
        if (!Perms.check(sender, Perms.DUNGEON_BUILD)) return true;
        Player p = asPlayer(sender);
        if (p == null) return true;
        if (args.length < 3) {
            Msg.send(p, plugin.messages().get("dungeon_cmd.setup.1", "&7Usage: &f/dungeon set <floor> <property> [value]"));
            return true;
        }
        String id = args[1];
        // Unlike info and enter, which reject unknown ids, this fetches through getOrCreateFloor.
        // As a result, set is the way new floor ids are introduced.
        DungeonFloor f = plugin.dungeons().getOrCreateFloor(id);
        String prop = args[2].toLowerCase();
        // Everything after the property is joined with single spaces. For example, /dungeon set f1
        // name The Old Crypt gives the value "The Old Crypt". The value is null when nothing
        // follows the property.
        String value = args.length > 3 ? join(args, 3) : null;

        // Location-based properties ignore any value. Text and number properties return early when
        // the value is null, before anything is saved.
        switch (prop) {
            case "corner1":
                f.setCorner(1, p.getLocation());
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.2", "&aCorner 1 set for &f{id}", "{id}", f.id()));
                break;
            case "corner2":
                f.setCorner(2, p.getLocation());
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.3", "&aCorner 2 set for &f{id}", "{id}", f.id()));
                break;
            case "entrance":
                f.setEntrance(p.getLocation());
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.4", "&aEntrance set."));
                break;
            case "exit":
                f.setExit(p.getLocation());
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.5", "&aExit set."));
                break;
            case "boss":
                f.setBossSpawn(p.getLocation());
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.6", "&aBoss spawn set."));
                break;
            case "addspawn":
                // Appends the current location with no duplicate check, so running addspawn twice
                // on the same spot adds two entries.
                f.mobSpawns().add(p.getLocation());
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.7", "&aMob spawn added (&f{size}&a total).", "{size}", f.mobSpawns().size()));
                break;
            case "addsecret":
                f.secrets().add(p.getLocation());
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.8", "&aSecret added (&f{size}&a total).", "{size}", f.secrets().size()));
                break;
            case "clearspawns":
                f.mobSpawns().clear();
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.9", "&aMob spawns cleared."));
                break;
            case "clearsecrets":
                f.secrets().clear();
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.10", "&aSecrets cleared."));
                break;
            case "name":
                if (value == null) { Msg.send(p, plugin.messages().get("dungeon_cmd.setup.11", "&cProvide a name.")); return true; }
                f.setDisplayName(value);
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.12", "&aDisplay name set."));
                break;
            case "moblevel":
                if (value == null) { Msg.send(p, plugin.messages().get("dungeon_cmd.setup.13", "&cProvide a number.")); return true; }
                // The value is trimmed before parsing. If parsing fails, the floor is left
                // unchanged, but the break still reaches the save call below.
                try { f.setMobLevel(Integer.parseInt(value.trim())); Msg.send(p, plugin.messages().get("dungeon_cmd.setup.14", "&aMonster level set to &f{mob_level}", "{mob_level}", f.mobLevel())); }
                catch (NumberFormatException e) { Msg.send(p, plugin.messages().get("dungeon_cmd.setup.15", "&cThat isn't a number.")); }
                break;
            case "mobtypes":
                if (value == null) { Msg.send(p, plugin.messages().get("dungeon_cmd.setup.16", "&cProvide a comma-separated list.")); return true; }
                // The list is cleared before parsing, so mobtypes replaces the old list rather
                // than extending it.
                f.mobTypes().clear();
                // Splits on commas, trims each piece, upper-cases it and drops empty pieces. For
                // example, "zombie, skeleton,,husk" becomes ZOMBIE, SKELETON, HUSK. A value of
                // only commas leaves the list empty.
                for (String s : value.split(",")) {
                    String t = s.trim().toUpperCase();
                    if (!t.isEmpty()) f.mobTypes().add(t);
                }
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.17", "&aMonster types: &f{mob_types}", "{mob_types}", f.mobTypes()));
                break;
            case "bossname":
                if (value == null) { Msg.send(p, plugin.messages().get("dungeon_cmd.setup.20", "&cProvide a name.")); return true; }
                f.setBossName(value);
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.21", "&aBoss name set."));
                break;
            case "master":
                // Toggles on each call and ignores any value; the new state is echoed back.
                f.setMasterMode(!f.masterMode());
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.18", "&aMaster mode: &f{master_mode}", "{master_mode}", f.masterMode()));
                break;
            default:
                // An unknown property returns before the save call below, so no save is triggered.
                Msg.send(p, plugin.messages().get("dungeon_cmd.setup.19", "&cUnknown property '&f{prop}&c'.", "{prop}", prop));
                return true;
        }
        // Each accepted property change is written at once, so no separate /dungeon save is needed
        // after set.
        plugin.dungeons().save();
        return true;
    }

    private boolean saveFloors(CommandSender sender) {
        if (!Perms.check(sender, Perms.DUNGEON_SAVE)) return true;
        // Writes floors on demand.
        plugin.dungeons().save();
        Msg.send(sender, plugin.messages().get("dungeon_cmd.save_floors.1", "&aDungeon floors saved."));
        return true;
    }

    private boolean reloadFloors(CommandSender sender) {
        if (!Perms.check(sender, Perms.DUNGEON_RELOAD)) return true;
        // Reloads floors through the dungeon manager's load.
        plugin.dungeons().load();
        Msg.send(sender, plugin.messages().get("dungeon_cmd.reload_floors.1", "&aDungeon floors reloaded."));
        return true;
    }

    // =================================================================
    // /party
    // =================================================================

    private boolean cmdParty(CommandSender sender, String[] args) {
        // Routes /party subcommands. With no arguments, or with an unrecognised subcommand
        // (handled at the end), it falls back to showing the player's party.
        if (!Perms.check(sender, Perms.CMD_PARTY)) return true;
        Player p = asPlayer(sender);
        if (p == null) return true;
        if (args.length == 0) return partyInfo(p);
        String sub = args[0].toLowerCase();
        PartyManager pm = plugin.parties();
        if (sub.equals("finder")) {
            return openFinder(sender);
        }
        if (sub.equals("invite")) {
            if (args.length < 2) { Msg.send(p, plugin.messages().get("dungeon_cmd.cmd_party.1", "&7Usage: &f/party invite <player>")); return true; }
            // getPlayerExact needs the full, exact name of an online player; partial names return
            // null.
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) { Msg.send(p, plugin.messages().get("dungeon_cmd.cmd_party.2", "&cPlayer not found.")); return true; }
            if (target.getUniqueId().equals(p.getUniqueId())) { Msg.send(p, plugin.messages().get("dungeon_cmd.cmd_party.3", "&cYou can't invite yourself.")); return true; }
            // getOrCreate runs before the leader check. A player with no party therefore gets one
            // first and then passes the check, while a member who is not the leader is refused.
            PartyManager.Party party = pm.getOrCreate(p.getUniqueId());
            if (!pm.isLeader(p.getUniqueId())) { Msg.send(p, plugin.messages().get("dungeon_cmd.cmd_party.4", "&cOnly the leader can invite.")); return true; }
            pm.invite(party, target.getUniqueId(), 60);
            Msg.send(p, plugin.messages().get("dungeon_cmd.cmd_party.5", "&7Invited &f{name}&7.", "{name}", target.getName()));
            // The inviter's name is filled into two placeholders so the target sees a
            // ready-to-type /party accept command.
            Msg.send(target, plugin.messages().get("dungeon_cmd.cmd_party.6", "&f{name} &7invited you to a party. &f/party accept {name2}", "{name}", p.getName(), "{name2}", p.getName()));
            return true;
        }
        if (sub.equals("accept")) {
            if (args.length < 2) { Msg.send(p, plugin.messages().get("dungeon_cmd.cmd_party.7", "&7Usage: &f/party accept <leader>")); return true; }
            // The named player must be online, because the party is found through that player's
            // UUID.
            Player leader = Bukkit.getPlayerExact(args[1]);
            if (leader == null) { Msg.send(p, plugin.messages().get("dungeon_cmd.cmd_party.8", "&cThat player isn't online.")); return true; }
            PartyManager.Party party = pm.partyOf(leader.getUniqueId());
            if (party == null) { Msg.send(p, plugin.messages().get("dungeon_cmd.cmd_party.9", "&cNo such party.")); return true; }
            // accept only reports success or failure as a boolean, so one message covers every
            // possible reason.
            if (!pm.accept(party, p.getUniqueId(), 5)) { Msg.send(p, plugin.messages().get("dungeon_cmd.cmd_party.10", "&cCouldn't join: no valid invite, party full, or you're already in one.")); return true; }
            // This broadcast text is fixed here rather than taken from plugin.messages().
            party.broadcast("&f" + p.getName() + " &7joined the party.");
            return true;
        }
        if (sub.equals("leave")) {
            // The party is looked up before leave, so the broadcast below still has a party object
            // to send through.
            PartyManager.Party party = pm.partyOf(p.getUniqueId());
            if (party == null) { Msg.send(p, plugin.messages().get("dungeon_cmd.cmd_party.11", "&7You aren't in a party.")); return true; }
            pm.leave(p.getUniqueId());
            party.broadcast("&f" + p.getName() + " &7left the party.");
            Msg.send(p, plugin.messages().get("dungeon_cmd.cmd_party.12", "&7You left the party."));
            return true;
        }
        if (sub.equals("disband")) {
            PartyManager.Party party = pm.partyOf(p.getUniqueId());
            // Not being in a party and not being the leader both give the same refusal.
            if (party == null || !pm.isLeader(p.getUniqueId())) { Msg.send(p, plugin.messages().get("dungeon_cmd.cmd_party.13", "&cOnly the leader can disband.")); return true; }
            // The broadcast happens before disband, while the members are still attached to the
            // party.
            party.broadcast("&7The party was disbanded.");
            pm.disband(party);
            return true;
        }
        return partyInfo(p);
    }

    /**
     * Shows the sender's party, with the leader tagged. Members not found by Bukkit.getPlayer are
     * shown by their UUID string instead of a name.
     */
    private boolean partyInfo(Player p) {
        PartyManager.Party party = plugin.parties().partyOf(p.getUniqueId());
        if (party == null) {
            Msg.raw(p, plugin.messages().get("dungeon_cmd.party_info.1", "&7You aren't in a party. &f/party invite <player>"));
            return true;
        }
        // The "/5" in the header is fixed text, whatever limit the party manager enforces.
        Msg.raw(p, plugin.messages().get("dungeon_cmd.party_info.2", "&5&lParty &8({size}/5)", "{size}", party.size()));
        for (UUID id : party.members()) {
            Player m = Bukkit.getPlayer(id);
            // The leader is identified by comparing each member's UUID with party.leader().
            String tag = id.equals(party.leader()) ? "&6[Leader] " : "&7";
            Msg.raw(p, plugin.messages().get("dungeon_cmd.party_info.3", "  {tag}&f{value}", "{tag}", tag, "{value}", (m != null ? m.getName() : id.toString())));
        }
        return true;
    }

    // =================================================================
    // /essence, /catacombs
    // =================================================================

    private boolean cmdEssence(CommandSender sender) {
        // Lists only essence types the player holds more than zero of, in Essence enum order.
        if (!Perms.check(sender, Perms.CMD_ESSENCE)) return true;
        Player p = asPlayer(sender);
        if (p == null) return true;
        RpgPlayer rp = plugin.players().get(p);
        Msg.raw(p, plugin.messages().get("dungeon_cmd.cmd_essence.1", "&5&l==== Essence ===="));
        // The any flag tracks whether a line was printed, so an empty wallet shows a hint instead
        // of a bare header.
        boolean any = false;
        for (Essence e : Essence.values()) {
            int amt = rp.getEssence(e);
            if (amt > 0) {
                any = true;
                Msg.raw(p, plugin.messages().get("dungeon_cmd.cmd_essence.2", "  {color}{display}&7: &f{amount}", "{color}", e.color(), "{display}", e.display(), "{amount}", amt));
            }
        }
        if (!any) Msg.raw(p, plugin.messages().get("dungeon_cmd.cmd_essence.3", "&7None yet. Clear a dungeon floor to earn some."));
        return true;
    }

    private boolean cmdCatacombs(CommandSender sender) {
        if (!Perms.check(sender, Perms.CMD_CATACOMBS)) return true;
        Player p = asPlayer(sender);
        if (p == null) return true;
        // Shows the Catacombs level, progress toward the next level, and the level of every role.
        RpgPlayer rp = plugin.players().get(p);
        int cl = rp.getCatacombsLevel();
        int next = plugin.dungeonLevels().catacombsXpToNext(cl);
        // Integer.MAX_VALUE from catacombsXpToNext is the signal for the top level and is shown as
        // "MAX". Otherwise the text is current XP over the threshold, for example "1200 / 2000".
        String prog = next == Integer.MAX_VALUE ? "MAX" : rp.getCatacombsXp() + " / " + next;
        Msg.raw(p, plugin.messages().get("dungeon_cmd.cmd_catacombs.1", "&5&l==== Catacombs ===="));
        Msg.raw(p, plugin.messages().get("dungeon_cmd.cmd_catacombs.2", "&7Level: &f{level}   &7XP: &f{progress}", "{level}", cl, "{progress}", prog));
        Msg.raw(p, plugin.messages().get("dungeon_cmd.cmd_catacombs.3", "&7Roles:"));
        for (DungeonClass dc : DungeonClass.values()) {
            Msg.raw(p, plugin.messages().get("dungeon_cmd.cmd_catacombs.4", "  {colored} &7level &f{value}", "{colored}", dc.colored(), "{value}", rp.getRoleLevel(dc)));
        }
        return true;
    }

    // =================================================================
    // helpers
    // =================================================================

    private String join(String[] args, int from) {
        // Rebuilds the free text split by Bukkit. A space is placed between arguments only, never
        // leading or trailing; a start index past the end gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < args.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString();
    }

    /**
     * Returns the sender as a Player, or messages a non-player sender and returns null. Callers
     * return true on null so Bukkit prints no usage text.
     */
    private Player asPlayer(CommandSender sender) {
        if (sender instanceof Player) return (Player) sender;
        Msg.send(sender, plugin.messages().get("dungeon_cmd.as_player.1", "&cThat command can only be used by a player."));
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        List<String> out = new ArrayList<>();
        String name = cmd.getName().toLowerCase();
        if (name.equals("dungeon")) {
            if (args.length == 1) {
                String[] subs = {"list", "info", "role", "enter", "leave", "score", "finder"};
                for (String s : subs) add(out, s, args[0]);
                if (Perms.has(sender, Perms.DUNGEON_BUILD)) add(out, "set", args[0]);
                if (Perms.has(sender, Perms.DUNGEON_SAVE)) add(out, "save", args[0]);
                if (Perms.has(sender, Perms.DUNGEON_RELOAD)) add(out, "reload", args[0]);
            } else if (args.length == 2 && (args[0].equalsIgnoreCase("enter") || args[0].equalsIgnoreCase("info")
                    || (args[0].equalsIgnoreCase("set") && Perms.has(sender, Perms.DUNGEON_BUILD)))) {
                // Floor ids are offered for enter, info and set, drawn from the current keys of
                // the floor map.
                for (String fid : plugin.dungeons().floors().keySet()) add(out, fid, args[1]);
            } else if (args.length == 2 && args[0].equalsIgnoreCase("role")) {
                // Roles are offered as lower-cased enum names.
                for (DungeonClass dc : DungeonClass.values()) add(out, dc.name().toLowerCase(), args[1]);
            } else if (args.length == 3 && args[0].equalsIgnoreCase("set") && Perms.has(sender, Perms.DUNGEON_BUILD)) {
                // This list includes master, which the help text does not show.
                String[] props = {"corner1", "corner2", "entrance", "exit", "boss", "addspawn", "addsecret",
                        "clearspawns", "clearsecrets", "name", "bossname", "moblevel", "mobtypes", "master"};
                for (String pr : props) add(out, pr, args[2]);
            }
        } else if (name.equals("party")) {
            if (args.length == 1) {
                // Only the first /party argument is completed, so invite and accept get no name
                // suggestions from here.
                String[] subs = {"invite", "accept", "leave", "disband", "finder"};
                for (String s : subs) add(out, s, args[0]);
            }
        }
        return out;
    }

    private void add(List<String> out, String candidate, String prefix) {
        // The prefix match ignores case, and an empty prefix matches every candidate, so pressing
        // tab on a blank argument lists them all.
        if (candidate.toLowerCase().startsWith(prefix.toLowerCase())) out.add(candidate);
    }
}
