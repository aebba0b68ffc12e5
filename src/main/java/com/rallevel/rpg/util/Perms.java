/*
 * Holds the permission node strings that command code checks, plus two ways to test them. check()
 * tests a node and tells the sender they were refused, while has() tests the same way without any
 * message. Both call the sender's hasPermission directly, so any hierarchy between nodes comes
 * from the server's permission setup, not from this class.
 */
package com.rallevel.rpg.util;

import org.bukkit.command.CommandSender;

/** Central permission node constants. */
public final class Perms {

    private Perms() {}

    /**
     * Nodes are plain strings; a wildcard or parent grant only works if the permission system in
     * use resolves it.
     */
    public static final String PLAY = "ss2.play";
    public static final String ADMIN = "ss2.admin";

    public static final String CMD_CLASS = "ss2.command.class";
    public static final String CMD_STATS = "ss2.command.stats";
    public static final String CMD_ALLOCATE = "ss2.command.allocate";
    public static final String CMD_SKILL = "ss2.command.skill";
    public static final String CMD_SOUL = "ss2.command.soul";
    public static final String CMD_HUD = "ss2.command.hud";
    public static final String CMD_RPG = "ss2.command.rpg";
    public static final String CMD_RPGITEM = "ss2.command.rpgitem";
    public static final String CMD_DUNGEON = "ss2.command.dungeon";
    public static final String CMD_PARTY = "ss2.command.party";
    public static final String CMD_ESSENCE = "ss2.command.essence";

    // Catacombs + Dungeon Finder.
    public static final String CMD_CATACOMBS = "ss2.command.catacombs"; // /catacombs
    /**
     * Grouped with the catacombs command node, but named under the dungeon branch.
     */
    public static final String DUNGEON_FINDER = "ss2.dungeon.finder";

    // Custom mobs + spawn regions.
    public static final String CMD_CUSTOMMOB = "ss2.command.custommob"; // /custommob
    public static final String CMD_SPAWNREGION = "ss2.command.spawnregion"; // /spawnregion

    // Custom item utilities.
    public static final String CMD_NAMEDITEM = "ss2.command.nameditem"; // /nameditem
    public static final String CMD_EDIBLE = "ss2.command.edible"; // /edible
    public static final String CMD_SPELLBOOK = "ss2.command.spellbook"; // /spellbook

    /**
     * Used as a single node, with no per-class suffix built here.
     */
    public static final String CLASS_SECRET = "ss2.class.secret";

    /**
     * The only node in the stats group besides the command node itself.
     */
    public static final String STATS_OTHERS = "ss2.stats.others";

    public static final String RPG_RESET = "ss2.rpg.reset";
    public static final String RPG_RELOAD = "ss2.rpg.reload";
    public static final String RPG_SETLEVEL = "ss2.rpg.setlevel";
    public static final String RPG_ADDXP = "ss2.rpg.addxp";
    public static final String RPG_GIVESOUL = "ss2.rpg.givesoul";
    public static final String RPG_UNLOCK = "ss2.rpg.unlock";

    public static final String DUNGEON_BUILD = "ss2.dungeon.build";
    public static final String DUNGEON_SAVE = "ss2.dungeon.save";
    public static final String DUNGEON_RELOAD = "ss2.dungeon.reload";

    public static final String CUSTOMMOB_VIEW = "ss2.custommob.view";
    public static final String CUSTOMMOB_SPAWN = "ss2.custommob.spawn";
    public static final String CUSTOMMOB_EDIT = "ss2.custommob.edit";
    public static final String CUSTOMMOB_DELETE = "ss2.custommob.delete";
    public static final String SPAWNREGION_VIEW = "ss2.spawnregion.view";
    public static final String SPAWNREGION_CREATE = "ss2.spawnregion.create";
    public static final String SPAWNREGION_EDIT = "ss2.spawnregion.edit";
    public static final String SPAWNREGION_DELETE = "ss2.spawnregion.delete";

    public static final String NAMEDITEM_VIEW = "ss2.nameditem.view";
    public static final String NAMEDITEM_GIVE = "ss2.nameditem.give";
    public static final String NAMEDITEM_RELOAD = "ss2.nameditem.reload";

    public static final String EDIBLE_VIEW = "ss2.edible.view";
    public static final String EDIBLE_GIVE = "ss2.edible.give";
    public static final String EDIBLE_RELOAD = "ss2.edible.reload";

    public static final String SPELLBOOK_VIEW = "ss2.spellbook.view";
    public static final String SPELLBOOK_GIVE = "ss2.spellbook.give";
    public static final String SPELLBOOK_RELOAD = "ss2.spellbook.reload";

    /**
     * On refusal, sends the standard denial through Msg.send, so it carries the configured prefix,
     * and the caller can simply return false.
     */
    public static boolean check(CommandSender sender, String node) {
        if (sender.hasPermission(node)) return true;
        Msg.send(sender, "&cYou don't have permission to do that.");
        return false;
    }

    /**
     * Silent variant for branching, such as hiding options, where no denial message should appear.
     */
    public static boolean has(CommandSender sender, String node) {
        return sender.hasPermission(node);
    }
}
