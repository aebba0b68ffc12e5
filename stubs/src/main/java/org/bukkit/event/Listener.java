// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
