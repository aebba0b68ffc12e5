// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.command;

/** Whoever can send a command: the console or a player. */
public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String node);
    String getName();
}
