// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A value a plug-in attached to an entity under a key. */
public interface MetadataValue {
    Object value();
    int asInt();
    String asString();
    Plugin getOwningPlugin();
}
