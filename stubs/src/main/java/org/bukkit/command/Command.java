// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.command;

/** A command as declared: name and usage. */
public class Command {
    private final String name;
    protected String usage;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    public String getName() { return name; }
}
