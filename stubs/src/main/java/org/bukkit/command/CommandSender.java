// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.Server;

/** Whoever can send a command: the console or a player. */
public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(String... messages);
    boolean hasPermission(String node);
    boolean isOp();
    String getName();
    default Server getServer() { return Bukkit.getServer(); }
}
