package com.rallevel.rpg.hud;

import com.rallevel.rpg.RalleVelRPG;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Sidebar line templates from scoreboard.yml, top to bottom. HudTask fills in the tokens; the
 * title is hud.title in config.yml.
 */
public class ScoreboardConfig {

    private final RalleVelRPG plugin;
    /**
     * Null until load() has run.
     */
    private List<String> lines;

    public ScoreboardConfig(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    /** Reload replaces the lines; a missing file is copied from the jar, never over edits. */
    public void load() {
        File file = new File(plugin.getDataFolder(), "scoreboard.yml");
        if (!file.exists()) plugin.saveResource("scoreboard.yml", false);
        // A missing lines key reads as an empty list, so the sidebar then shows only its title.
        lines = YamlConfiguration.loadConfiguration(file).getStringList("lines");
    }

    public List<String> lines() { return lines; }
}
