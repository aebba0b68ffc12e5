package com.rallevel.rpg.util;

import com.rallevel.rpg.RalleVelRPG;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player-facing texts from messages.yml. Every caller passes its own default, so the file only
 * holds the keys a server owner wants to change.
 */
public class Messages {

    private final RalleVelRPG plugin;
    /** What the last load() read; empty until then, so every lookup gives its default. */
    private FileConfiguration file = new YamlConfiguration();

    public Messages(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File f = new File(plugin.getDataFolder(), "messages.yml");
        // Copies the bundled default only when missing, never overwriting edits.
        if (!f.exists()) plugin.saveResource("messages.yml", false);
        // Replaces the earlier read, so keys removed from the file go back to their defaults.
        file = YamlConfiguration.loadConfiguration(f);
    }

    /**
     * The text at a dotted key, else the default, with each token (braces included) replaced by
     * String.valueOf of the value after it. Colour codes are left for Msg to translate.
     */
    public String get(String key, String def, Object... pairs) {
        // Returns the default when the key is absent.
        String text = file.getString(key, def);
        // Pairs are read two at a time. A trailing odd value is ignored, so get(k, "{a}", "{a}",
        // 5, "x") gives "5".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // Tokens are replaced in order, so a value that contains a later token is replaced
            // again.
            text = text.replace(String.valueOf(pairs[i]), String.valueOf(pairs[i + 1]));
        }
        return text;
    }
}
