// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A metadata value fixed when it is made; numbers and text convert into each other. */
public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owner, Object value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public Object value() { return value; }
    @Override
    public Plugin getOwningPlugin() { return owner; }
    @Override
    public String asString() { return value == null ? "" : value.toString(); }

    @Override
    public int asInt() {
        if (value instanceof Number) return ((Number) value).intValue();
        // Trims text first; Bukkit does not, giving 0.
        try { return Integer.parseInt(asString().trim()); } catch (NumberFormatException e) { return 0; }
    }
}
