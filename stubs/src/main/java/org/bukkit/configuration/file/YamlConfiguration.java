// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration kept as YAML (SnakeYAML). */
public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions out = new DumperOptions();
        out.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        out.setIndent(2);
        out.setWidth(200);
        // Plain SnakeYAML constructor and representer, so ConfigurationSerializable objects are
        // not written or read back through a type key as Bukkit's YAML configuration does.
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(out), out);
    }

    @Override
    public String saveToString() {
        Map<String, Object> m = toMap();
        return m.isEmpty() ? "" : yaml().dump(m);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a map", null);
        fill(data == null ? Map.of() : (Map<?, ?>) data);
    }

    /** Reads a file; a missing or broken file gives an empty configuration (broken ones are logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.exists()) return c;
        try {
            c.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
            c.loadFromString(sb.toString());
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return c;
    }
}
