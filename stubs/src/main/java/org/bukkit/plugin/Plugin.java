// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/** A loaded plug-in. */
public interface Plugin {
    String getName();
    Logger getLogger();
    File getDataFolder();
    FileConfiguration getConfig();
    PluginDescriptionFile getDescription();
    Server getServer();
    boolean isEnabled();
}
