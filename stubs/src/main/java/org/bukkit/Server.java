// Part of a stand-in for the Minecraft server and its API.
package org.bukkit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** The server: its one world, the players, plug-ins, scheduler and scoreboards, and its output. */
public class Server {
    private final File folder;
    private final Consumer<String> out;
    private final Logger logger;
    private final World world = new World("world");
    private final Map<String, Player> known = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private int lastEntityId;

    /** A server in the given folder whose printed lines go to out. */
    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        this.logger = newLogger("");
        Bukkit.setServer(this);
    }

    /** Host side: prints one line of output. */
    public synchronized void print(String line) { out.accept(line); }

    /** Host side: a logger printing "[LEVEL] prefix message" and any stack trace. */
    public Logger newLogger(String prefix) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                StringBuilder sb = new StringBuilder("[" + r.getLevel().getName() + "] " + prefix + new java.util.logging.SimpleFormatter().formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter w = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(w));
                    sb.append('\n').append(w.toString().trim());
                }
                for (String line : sb.toString().split("\\R")) print(line);
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
        return l;
    }

    /** Host side: entity ids count from 1 in each server. */
    public synchronized int nextEntityId() { return ++lastEntityId; }

    public Logger getLogger() { return logger; }
    public File getPluginsFolder() { return new File(folder, "plugins"); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public List<World> getWorlds() { return List.of(world); }

    /**
     * A snapshot copy, whereas Bukkit returns a live read-only view.
     */
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    public Player getPlayerExact(String name) { return name == null ? null : online.get(name.toLowerCase()); }

    public Player getPlayer(UUID id) {
        for (Player p : online.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** Window sizes are whole rows of 9, at most 6 rows. */
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size must be a multiple of 9 between 9 and 54, was " + size);
        return new Inventory(holder, size, title);
    }

    /** Host side: a player joins at the spawn the first time, else where it left. */
    public Player join(String name) {
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        Player p = known.computeIfAbsent(name.toLowerCase(), k -> new Player(name, world.getSpawnLocation()));
        p.setOp(ops.contains(name.toLowerCase()));
        p.setOnline(true);
        online.put(name.toLowerCase(), p);
        world.addEntity(p);
        logger.info(p.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** Host side: the quit event fires while the player is still online. */
    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        p.setOnline(false);
        online.remove(p.getName().toLowerCase());
        world.forget(p);
        logger.info(p.getName() + " left the game");
    }

    /** Host side: makes a player (online now or later) an operator. */
    public void op(String name) {
        ops.add(name.toLowerCase());
        Player p = known.get(name.toLowerCase());
        if (p != null) p.setOp(true);
    }

    /** Host side: one server tick (tasks, then the world). */
    public void tick() {
        scheduler.tick();
        world.tick();
    }
}
