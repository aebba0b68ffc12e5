// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base class of a plug-in's main class; the host sets it up with {@link #init} after creating it. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URL base;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Host side: base is the URL of the folder or jar root holding plugin.yml. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URL base) {
        // Bukkit throws when a JavaPlugin is not created by its plugin class loader; here any
        // loader and this call suffice.
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.base = base;
        this.logger = server.newLogger("[" + description.getName() + "] ");
    }

    public void onLoad() { }
    public void onEnable() { }
    public void onDisable() { }

    @Override
    public String getName() { return description.getName(); }
    @Override
    public Logger getLogger() { return logger; }
    @Override
    public File getDataFolder() { return dataFolder; }
    @Override
    public PluginDescriptionFile getDescription() { return description; }
    @Override
    public Server getServer() { return server; }
    /**
     * setEnabled below only sets this flag; Bukkit's setEnabled also calls onEnable or onDisable.
     */
    @Override
    public boolean isEnabled() { return enabled; }
    /** Host side. */
    public void setEnabled(boolean v) { enabled = v; }

    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginManager().getCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    /** A resource packed with the plug-in, or null. */
    public InputStream getResource(String name) {
        try {
            return new URL(base, name).openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** config.yml of the data folder, falling back to the packed config.yml for missing values. */
    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml afresh into a new configuration object. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) {
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(r));
            } catch (IOException ignored) { }
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a packed resource into the data folder; a resource the plug-in lacks is an error. */
    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Resource path cannot be empty");
        path = path.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
        File out = new File(dataFolder, path);
        try (InputStream s = in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(s, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }
}
