// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/** The server console: holds every permission; what it is sent is printed as is. */
public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) {
        if (message != null) for (String line : message.split("\n", -1)) Bukkit.getServer().print(ChatColor.stripColor(line));
    }
    @Override
    public boolean hasPermission(String node) { return true; }
    @Override
    public String getName() { return "CONSOLE"; }
}
