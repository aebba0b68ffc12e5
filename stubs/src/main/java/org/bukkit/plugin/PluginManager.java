// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Loads and enables plug-ins, keeps their commands and permissions, and hands events to listeners. */
public class PluginManager {
    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler spec;

        Handler(Plugin plugin, Listener listener, Method method, EventHandler spec) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.spec = spec;
        }
    }

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Map<?, ?>> permissions = new HashMap<>();
    private final Map<Boolean, Map<String, Boolean>> defaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Registers each @EventHandler method (one event parameter) of the listener. */
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        for (Method m : methods) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec == null) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe("Invalid event handler " + m + " in " + listener.getClass().getName());
                continue;
            }
            m.setAccessible(true);
            synchronized (handlers) { handlers.add(new Handler(plugin, listener, m, spec)); }
        }
    }

    /**
     * Calls every handler whose parameter type accepts the event, by priority LOWEST to MONITOR;
     * once the event is cancelled, handlers with ignoreCancelled are skipped.
     */
    public void callEvent(Event event) {
        List<Handler> list = new ArrayList<>();
        synchronized (handlers) {
            // A handler is chosen by calling isInstance on its single parameter type, so handlers
            // for any supertype or interface of the event receive it too. Bukkit dispatches
            // through the HandlerList that the event class provides instead.
            for (Handler h : handlers) if (h.method.getParameterTypes()[0].isInstance(event)) list.add(h);
        }
        list.sort(Comparator.comparingInt(h -> h.spec.priority().ordinal()));
        for (Handler h : list) {
            if (!h.plugin.isEnabled()) continue;
            if (h.spec.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Names starting with the prefix of the commands, sorted. */
    public List<String> getCommandLabels(String prefix) {
        List<String> out = new ArrayList<>();
        for (String name : commands.keySet()) if (name.startsWith(prefix.toLowerCase())) out.add(name);
        java.util.Collections.sort(out);
        return out;
    }

    /** A command by name. */
    public PluginCommand getCommand(String label) { return commands.get(label.toLowerCase()); }

    /**
     * Whether an operator (or a non-operator) holds the node: plugin.yml defaults (true, false,
     * op, not op) with their children; an undeclared node is for operators only.
     */
    public boolean permits(boolean op, String node) {
        Map<String, Boolean> calc;
        synchronized (defaults) {
            calc = defaults.computeIfAbsent(op, o -> {
                Map<String, Boolean> m = new HashMap<>();
                for (Map.Entry<String, Map<?, ?>> e : permissions.entrySet()) {
                    if (defaultApplies(e.getValue().get("default"), o)) {
                        m.put(e.getKey(), true);
                        addChildren(e.getKey(), m, false, 0);
                    }
                }
                return m;
            });
        }
        Boolean v = calc.get(node.toLowerCase());
        if (v != null) return v;
        return !permissions.containsKey(node.toLowerCase()) && op;
    }

    private static boolean defaultApplies(Object def, boolean op) {
        String d = def == null ? "op" : def.toString().toLowerCase().replace("_", " ");
        switch (d) {
            case "true": return true;
            case "false": return false;
            case "not op": case "notop": case "!op": return !op;
            default: return op;
        }
    }

    private void addChildren(String node, Map<String, Boolean> out, boolean invert, int depth) {
        Map<?, ?> spec = permissions.get(node);
        if (spec == null || depth > 16 || !(spec.get("children") instanceof Map)) return;
        for (Map.Entry<?, ?> c : ((Map<?, ?>) spec.get("children")).entrySet()) {
            String child = String.valueOf(c.getKey()).toLowerCase();
            boolean v = Boolean.TRUE.equals(c.getValue()) ^ invert;
            out.put(child, v);
            addChildren(child, out, !v, depth + 1);
        }
    }

    /** Host side: loads every plugins/*.jar (each in its own class loader). */
    public void loadPlugins(File folder) {
        File[] jars = folder.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file-name order. Bukkit instead orders them by the depend, softdepend and
        // loadbefore entries in plugin.yml, which this code never reads.
        java.util.Arrays.sort(jars);
        for (File jar : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                URL yml = loader.findResource("plugin.yml");
                if (yml == null) throw new IllegalArgumentException("Jar does not contain plugin.yml");
                load(yml, loader);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar + "' in folder '" + folder + "'", t);
            }
        }
    }

    /** Host side: loads the plug-in whose plugin.yml is at the URL, its classes from the loader. */
    public JavaPlugin load(URL yml, ClassLoader loader) throws Exception {
        Map<?, ?> spec;
        try (InputStream in = yml.openStream()) {
            spec = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        PluginDescriptionFile desc = new PluginDescriptionFile(spec);
        Class<?> main = Class.forName(desc.getMain(), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(server, desc, new File(server.getPluginsFolder(), desc.getName()), new URL(yml, "."));
        // A second plug-in with the same name replaces the first in this map. Bukkit reports the
        // name as ambiguous and loads only one of them.
        plugins.put(desc.getName(), plugin);
        for (Map.Entry<String, Map<?, ?>> e : desc.getCommands().entrySet()) {
            // Commands are claimed here at load time, and with putIfAbsent the first plug-in to
            // declare a label keeps it. Bukkit registers commands when the plug-in is enabled, and
            // it also registers each one under a "pluginname:label" fallback.
            commands.putIfAbsent(e.getKey().toLowerCase(), new PluginCommand(e.getKey(), e.getValue(), plugin));
        }
        for (Map.Entry<String, Map<?, ?>> e : desc.getPermissions().entrySet()) permissions.put(e.getKey().toLowerCase(), e.getValue());
        synchronized (defaults) { defaults.clear(); }
        plugin.onLoad();
        return plugin;
    }

    /** Host side: enables a plug-in; one that fails to enable is disabled again. */
    public void enablePlugin(JavaPlugin p) {
        if (p.isEnabled()) return;
        p.getLogger().info("Enabling " + p.getDescription().getFullName());
        p.setEnabled(true);
        try {
            p.onEnable();
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getDescription().getFullName(), t);
            disablePlugin(p);
        }
    }

    /** Host side: onDisable, then its tasks are cancelled and its listeners dropped. */
    public void disablePlugin(JavaPlugin p) {
        if (!p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getDescription().getFullName());
        try {
            p.onDisable();
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getDescription().getFullName(), t);
        }
        p.setEnabled(false);
        server.getScheduler().cancelTasks(p);
        synchronized (handlers) { handlers.removeIf(h -> h.plugin == p); }
    }

    public void enablePlugins() { for (JavaPlugin p : new ArrayList<>(plugins.values())) enablePlugin(p); }

    public void disablePlugins() {
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(list);
        for (JavaPlugin p : list) disablePlugin(p);
    }
}
