/*
 * Formats chat output by translating '&' colour codes, optionally with a shared prefix. The prefix
 * is a static field that setPrefix replaces for every later send call.
 */
package com.rallevel.rpg.util;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/** Small helpers for consistent, prefixed, colored chat output. */
public final class Msg {

    /**
     * Default prefix, used until setPrefix is called.
     */
    private static String prefix = ChatColor.GOLD + "" + ChatColor.BOLD + "SS2"
            + ChatColor.RESET + ChatColor.DARK_GRAY + " » " + ChatColor.GRAY;

    private Msg() {}

    public static void setPrefix(String configured) {
        prefix = color(configured);
    }

    /** Translate '&' color codes. */
    public static String color(String input) {
        // Null becomes an empty string, so send and raw never pass null text.
        if (input == null) return "";
        return ChatColor.translateAlternateColorCodes('&', input);
    }

    public static void send(CommandSender to, String message) {
        to.sendMessage(prefix + color(message));
    }

    public static void raw(CommandSender to, String message) {
        to.sendMessage(color(message));
    }

    public static String prefix() {
        return prefix;
    }
}
