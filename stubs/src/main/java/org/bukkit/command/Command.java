// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command as declared: name, usage, aliases and the permission it needs. */
public class Command {
    private final String name;
    protected String description = "", usage, permission, permissionMessage;
    protected List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usage; }
    public List<String> getAliases() { return aliases; }
    public String getPermission() { return permission; }

    /** True when the sender holds the command's permission; else tells it so. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty() || sender.hasPermission(permission)) return true;
        sender.sendMessage(permissionMessage != null ? permissionMessage.replace("<permission>", permission)
                : "You do not have permission to use this command.");
        return false;
    }
}
