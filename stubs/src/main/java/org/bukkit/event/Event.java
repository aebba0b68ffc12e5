// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.event;

/** Something that happened on the server, handed to the listeners' @EventHandler methods. */
public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
