// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

/** A command a plug-in declares in plugin.yml, run by its executor. */
public class PluginCommand extends Command {
    private final JavaPlugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Map<?, ?> spec, JavaPlugin owner) {
        super(name);
        this.owner = owner;
        if (spec == null) return;
        if (spec.get("usage") != null) usage = spec.get("usage").toString();
    }

    public JavaPlugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor e) { executor = e; }
    public void setTabCompleter(TabCompleter c) { completer = c; }

    /** Host side: runs the command; a false result shows the usage, a crash an error line. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plug-in's command quietly returns true here; Bukkit throws CommandException.
        if (!owner.isEnabled()) return true;
        boolean ok;
        try {
            ok = executor.onCommand(sender, this, label, args);
        } catch (Throwable t) {
            owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return false;
        }
        if (!ok && !usage.isEmpty()) for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }

    /** Host side: completions from the completer (or the executor when it completes too). */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!owner.isEnabled()) return new ArrayList<>();
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter ? (TabCompleter) executor : null;
        List<String> out = null;
        try {
            if (c != null) out = c.onTabComplete(sender, this, alias, args);
        } catch (Throwable t) {
            owner.getLogger().log(Level.SEVERE, "Unhandled exception tab-completing '" + alias + "'", t);
        }
        if (out != null) return out;
        out = new ArrayList<>();
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(last)) out.add(p.getName());
        return out;
    }
}
