// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a plug-in's plugin.yml declares. */
public class PluginDescriptionFile {
    private final Map<?, ?> yml;

    public PluginDescriptionFile(Map<?, ?> yml) {
        this.yml = yml;
        // Bukkit also requires version; without it getFullName here ends in "vnull".
        if (getName() == null || getMain() == null) throw new IllegalArgumentException("plugin.yml needs name and main");
    }

    private String text(String key) { return yml.get(key) == null ? null : yml.get(key).toString(); }

    public String getName() { return text("name"); }
    public String getMain() { return text("main"); }
    public String getVersion() { return text("version"); }
    public String getFullName() { return getName() + " v" + getVersion(); }

    /** Command name to its settings (usage, aliases, permission, ...). */
    public Map<String, Map<?, ?>> getCommands() { return section("commands"); }
    /** Permission node to its settings (default, children). */
    public Map<String, Map<?, ?>> getPermissions() { return section("permissions"); }

    private Map<String, Map<?, ?>> section(String key) {
        Map<String, Map<?, ?>> out = new LinkedHashMap<>();
        if (yml.get(key) instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) yml.get(key)).entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map ? (Map<?, ?>) e.getValue() : new LinkedHashMap<>());
            }
        }
        return out;
    }
}
