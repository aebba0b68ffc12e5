// Part of a stand-in for the Minecraft server and its API: the console that drives it.
package standin.server;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

/**
 * Reads console lines and does what the host does for each: commands, players joining and
 * acting, spawns, damage, ticks. Every printed line (log lines, "[Name] text" for what a player
 * receives, and the answers to these lines) is collected and returned by {@link #run}.
 */
public class Console {
    private final Server server;
    private final PrintStream echo;
    private final List<String> printed = new ArrayList<>();

    private Console(File folder, PrintStream echo) {
        this.echo = echo;
        this.server = new Server(folder, this::collect);
    }

    private synchronized void collect(String line) {
        printed.add(line);
        if (echo != null) echo.println(line);
    }

    /** A server in the folder with the plug-ins of its plugins/ folder loaded and enabled. */
    public static Console start(File folder, PrintStream echo) {
        Console c = new Console(folder, echo);
        c.server.getLogger().info("Loading plug-ins from " + c.server.getPluginsFolder());
        c.server.getPluginManager().loadPlugins(c.server.getPluginsFolder());
        c.server.getPluginManager().enablePlugins();
        c.server.getScheduler().awaitAsync(10000);
        return c;
    }

    /** A fresh server in workDir with the plug-in whose plugin.yml is on the class path, enabled. */
    public static Console startWithClasspathPlugin(File workDir) {
        Console c = new Console(workDir, null);
        ClassLoader loader = Console.class.getClassLoader();
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) throw new IllegalStateException("No plugin.yml on the class path");
        try {
            JavaPlugin p = c.server.getPluginManager().load(yml, loader);
            c.server.getPluginManager().enablePlugin(p);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plug-in", e);
        }
        c.server.getScheduler().awaitAsync(10000);
        return c;
    }

    /** Runs one console line and returns the lines printed meanwhile (async work it started included). */
    public List<String> run(String line) {
        synchronized (this) { printed.clear(); }
        try {
            exec(line.stripLeading());
        } catch (RuntimeException e) {
            server.print("Error: " + e.getMessage());
        }
        server.getScheduler().awaitAsync(10000);
        synchronized (this) { return new ArrayList<>(printed); }
    }

    /** Disables the plug-ins (onDisable) and ends the server. */
    public void stop() {
        server.getPluginManager().disablePlugins();
        server.getScheduler().awaitAsync(10000);
        server.getLogger().info("Server stopped");
    }

    /** A line keeps its trailing space, which a tab line needs ("Steve tab /rpg "). */
    private void exec(String line) {
        if (line.isBlank() || line.startsWith("#")) return;
        if (line.startsWith("/")) { dispatch(server.getConsoleSender(), line.substring(1)); return; }
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join": server.join(arg(w, 1)); return;
            case "quit": server.quit(player(arg(w, 1))); return;
            case "op": server.op(arg(w, 1)); say("Made " + w[1] + " a server operator"); return;
            case "respawn": respawn(player(arg(w, 1))); return;
            case "spawn": spawn(w); return;
            case "entities": for (Entity e : world().getEntities()) say(describe(e)); return;
            case "attack": attack(alive(arg(w, 1)), living(arg(w, 2))); return;
            case "hurt": hurt(living(arg(w, 1)), alive(arg(w, 2))); return;
            case "shoot": shoot(alive(arg(w, 1)), w); return;
            case "use": use(alive(arg(w, 1))); return;
            case "sneak": alive(arg(w, 1)).setSneaking(arg(w, 2).equals("on")); say(w[1] + (w[2].equals("on") ? " sneaks" : " stops sneaking")); return;
            case "eat": eat(alive(arg(w, 1))); return;
            case "regen": regen(alive(arg(w, 1)), Double.parseDouble(arg(w, 2))); return;
            case "hold": hold(player(arg(w, 1)), Integer.parseInt(arg(w, 2))); return;
            case "give": give(player(arg(w, 1)), Material.valueOf(arg(w, 2).toUpperCase()), w.length > 3 ? Integer.parseInt(w[3]) : 1); return;
            case "inv": inv(player(arg(w, 1))); return;
            case "click": click(alive(arg(w, 1)), Integer.parseInt(arg(w, 2))); return;
            case "tp": tp(player(arg(w, 1)), w); return;
            case "time": world().setTime(Long.parseLong(arg(w, 1))); say("Time set to " + world().getTime()); return;
            case "tick": tick(w.length > 1 ? Integer.parseInt(w[1]) : 1); return;
            case "look": look(player(arg(w, 1))); return;
            case "stop": stop(); return;
            default:
        }
        if (w.length >= 2 && w[1].startsWith("/")) {
            dispatch(player(w[0]), line.substring(line.indexOf('/') + 1).trim());
        } else if (w.length >= 3 && w[1].equals("tab") && w[2].startsWith("/")) {
            tab(player(w[0]), line.substring(line.indexOf('/') + 1));
        } else {
            say("Unknown line: " + line.trim());
        }
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new IllegalArgumentException("Missing argument " + i + " for '" + w[0] + "'");
        return w[i];
    }

    private void say(String text) { server.print(ChatColor.stripColor(text)); }
    private World world() { return server.getWorlds().get(0); }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player online named " + name);
        return p;
    }

    private Player alive(String name) {
        Player p = player(name);
        if (p.isDead()) throw new IllegalArgumentException(name + " is dead");
        return p;
    }

    private LivingEntity living(String id) {
        Entity e = world().getEntityById(Integer.parseInt(id));
        if (!(e instanceof LivingEntity) || !e.isValid()) throw new IllegalArgumentException("No living entity with id " + id);
        return (LivingEntity) e;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand cmd = server.getPluginManager().getCommand(parts[0]);
        if (cmd == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        else cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void tab(Player p, String partial) {
        String[] parts = partial.split(" ", -1);
        PluginCommand cmd = server.getPluginManager().getCommand(parts[0]);
        List<String> out = parts.length >= 2 && cmd != null ? cmd.tabComplete(p, parts[0], Arrays.copyOfRange(parts, 1, parts.length))
                : parts.length == 1 ? server.getPluginManager().getCommandLabels(parts[0]) : new ArrayList<>();
        p.sendMessage("completions: " + String.join(", ", out));
    }

    private void spawn(String[] w) {
        EntityType type = EntityType.valueOf(arg(w, 1).toUpperCase());
        if (!type.isCreature()) throw new IllegalArgumentException(type + " is not a creature");
        Location at = w.length >= 5 ? new Location(world(), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]))
                : world().getSpawnLocation();
        Entity e = world().spawnEntity(at, type);
        say(e.isValid() ? "Spawned " + type + " with id " + e.getEntityId() : "Spawn of " + type + " was cancelled");
    }

    private static String describe(Entity e) {
        StringBuilder sb = new StringBuilder(e.getEntityId() + " " + e.getType());
        if (e instanceof Player || e.getCustomName() != null) sb.append(" \"").append(e.getName()).append('"');
        if (e instanceof Item) sb.append(' ').append(((Item) e).getItemStack());
        if (e instanceof LivingEntity) {
            LivingEntity le = (LivingEntity) e;
            sb.append(String.format(Locale.ROOT, " %.1f/%.1f", le.getHealth(), le.getMaxHealth()));
        }
        Location l = e.getLocation();
        return sb.append(String.format(Locale.ROOT, " at %.2f %.2f %.2f", l.getX(), l.getY(), l.getZ())).toString();
    }

    private String outcome(String who, EntityDamageEvent ev) {
        LivingEntity t = (LivingEntity) ev.getEntity();
        if (ev.isCancelled()) return who + ": cancelled, health " + health(t);
        return String.format(Locale.ROOT, "%s for %.1f, health %s%s", who, ev.getFinalDamage(), health(t), t.isDead() ? " (dead)" : "");
    }

    private static String health(LivingEntity t) { return String.format(Locale.ROOT, "%.1f/%.1f", t.getHealth(), t.getMaxHealth()); }

    /** Vanilla melee damage of what is held. */
    private static double meleeDamage(ItemStack weapon) {
        String n = weapon.getType().name();
        // Here every sword does 6 and every axe 7. In the game these values vary with the
        // material; a diamond sword, for example, does 7. Attack cooldown and critical hits are
        // not applied here either.
        return n.endsWith("_SWORD") ? 6 : n.endsWith("_AXE") ? 7 : n.equals("TRIDENT") ? 9 : 1;
    }

    private void attack(Player p, LivingEntity target) {
        EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(p, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                meleeDamage(p.getInventory().getItemInHand()));
        target.applyDamage(ev);
        say(outcome(p.getName() + " hits " + target.getEntityId(), ev));
    }

    private void hurt(LivingEntity attacker, Player p) {
        // The attacker's kind never changes the fixed 3 damage, whereas in the game each mob type
        // has its own attack damage.
        EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(attacker, p, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 3);
        p.applyDamage(ev);
        say(outcome(attacker.getEntityId() + " hits " + p.getName(), ev));
    }

    /** shoot name [id] [force]: a number with a point is the draw force (0.1-1, default 1), which scales the arrow's speed. */
    private void shoot(Player p, String[] w) {
        boolean drawn = w.length > 2 && w[w.length - 1].contains(".");
        float force = drawn ? Float.parseFloat(w[w.length - 1]) : 1f;
        if (force < 0.1f || force > 1f) throw new IllegalArgumentException("Force must be between 0.1 and 1");
        LivingEntity target = w.length > (drawn ? 3 : 2) ? living(w[2]) : null;
        ItemStack bow = p.getInventory().getItemInHand();
        if (bow.getType() != Material.BOW && bow.getType() != Material.CROSSBOW) throw new IllegalArgumentException(p.getName() + " holds no bow");
        Location eye = p.getEyeLocation();
        Arrow arrow = (Arrow) world().spawnEntity(eye.clone().add(eye.getDirection().multiply(0.5)), EntityType.ARROW);
        arrow.setShooter(p);
        arrow.setVelocity(eye.getDirection().multiply(3 * force));
        EntityShootBowEvent ev = new EntityShootBowEvent(p, bow.clone(), arrow, force);
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            arrow.remove();
            say(p.getName() + " shoots: cancelled");
            return;
        }
        say(String.format(Locale.ROOT, "Arrow %d velocity %s speed %.2f", arrow.getEntityId(), arrow.getVelocity(), arrow.getVelocity().length()));
        if (target == null) return;
        double dmg = arrow.hitDamage();
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(arrow, target, EntityDamageEvent.DamageCause.PROJECTILE, dmg);
        arrow.remove();
        target.applyDamage(hit);
        say(outcome("Arrow " + arrow.getEntityId() + " hits " + target.getEntityId(), hit));
    }

    private void use(Player p) {
        ItemStack hand = p.getInventory().getItemInHand();
        PlayerInteractEvent ev = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, hand.getType() == Material.AIR ? null : hand, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(ev);
        say(p.getName() + " right-clicks with " + hand.getType() + (ev.isCancelled() ? ": cancelled" : ""));
        if (!ev.isCancelled()) wear(p, hand);
    }

    /** A right-clicked armour piece moves from the hand to its armour slot when that slot is empty. */
    private void wear(Player p, ItemStack hand) {
        String[] ends = {"_BOOTS", "_LEGGINGS", "_CHESTPLATE", "_HELMET"};
        ItemStack[] armor = p.getInventory().getArmorContents();
        for (int i = 0; i < 4; i++) {
            if (!hand.getType().name().endsWith(ends[i]) || armor[i] != null) continue;
            armor[i] = hand;
            p.getInventory().setArmorContents(armor);
            p.getInventory().setItemInHand(null);
            say(p.getName() + " wears " + item(hand));
        }
    }

    private void eat(Player p) {
        ItemStack hand = p.getInventory().getItemInHand();
        if (hand.getType() == Material.AIR) throw new IllegalArgumentException(p.getName() + " holds nothing to eat");
        PlayerItemConsumeEvent ev = new PlayerItemConsumeEvent(p, hand);
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) { say(p.getName() + " eats " + hand.getType() + ": cancelled"); return; }
        // Eating here only removes one item from the hand. This method restores no hunger or
        // saturation, unlike eating in the game.
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) p.getInventory().setItemInHand(null);
        say(p.getName() + " ate " + hand.getType());
    }

    private void regen(Player p, double amount) {
        EntityRegainHealthEvent ev = new EntityRegainHealthEvent(p, amount, EntityRegainHealthEvent.RegainReason.SATIATED);
        server.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) p.setHealth(Math.min(p.getMaxHealth(), p.getHealth() + ev.getAmount()));
        say(p.getName() + " regains " + (ev.isCancelled() ? "nothing: cancelled" : ev.getAmount()) + ", health " + health(p));
    }

    private void hold(Player p, int slot) {
        p.getInventory().setHeldItemSlot(slot);
        say(p.getName() + " holds slot " + slot + ": " + item(p.getInventory().getItem(slot)));
    }

    private void give(Player p, Material m, int amount) {
        p.getInventory().addItem(new ItemStack(m, amount));
        say("Gave " + p.getName() + " " + amount + " " + m);
    }

    private static String item(ItemStack s) {
        if (s == null || s.getType() == Material.AIR) return "empty";
        StringBuilder sb = new StringBuilder(s.getType() + " x" + s.getAmount());
        ItemMeta m = s.getItemMeta();
        if (m.hasDisplayName()) sb.append(" \"").append(m.getDisplayName()).append('"');
        if (m.hasLore()) for (String l : m.getLore()) sb.append(" | ").append(l);
        return ChatColor.stripColor(sb.toString());
    }

    private void inv(Player p) {
        Inventory inv = p.hasWindowOpen() ? p.getOpenInventory().getTopInventory() : p.getInventory();
        String title = p.hasWindowOpen() ? p.getOpenInventory().getTitle() : "Inventory";
        say(p.getName() + " sees \"" + title + "\" (" + inv.getSize() + " slots)" + (p.hasWindowOpen() ? "" : ", holding slot " + p.getInventory().getHeldItemSlot()));
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null) say("  slot " + i + ": " + item(inv.getItem(i)));
        if (!p.hasWindowOpen()) {
            String[] names = {"boots", "leggings", "chestplate", "helmet"};
            ItemStack[] armor = p.getInventory().getArmorContents();
            for (int i = 0; i < 4; i++) if (armor[i] != null) say("  " + names[i] + ": " + item(armor[i]));
        }
    }

    /** A click on a raw slot; unless cancelled, the item moves between the window and the player's inventory. */
    private void click(Player p, int raw) {
        InventoryView view = p.getOpenInventory();
        if (view.getInventory(raw) == null) throw new IllegalArgumentException("No slot " + raw + " in the open window");
        InventoryClickEvent ev = new InventoryClickEvent(view, raw);
        server.getPluginManager().callEvent(ev);
        ItemStack current = ev.getCurrentItem();
        if (ev.isCancelled() || current == null || !p.hasWindowOpen()) {
            say(p.getName() + " clicks slot " + raw + (ev.isCancelled() ? ": cancelled" : ""));
            return;
        }
        // Every click acts like a shift-click in the game: the whole stack moves to the other
        // inventory, and any part that does not fit is put back in the clicked slot. Nothing is
        // ever held on the cursor.
        Inventory from = ev.getClickedInventory(), to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
        from.setItem(ev.getSlot(), null);
        for (ItemStack left : to.addItem(current).values()) from.setItem(ev.getSlot(), left);
        say(p.getName() + " moves " + item(current) + " from slot " + raw);
    }

    private void tp(Player p, String[] w) {
        float yaw = w.length > 5 ? Float.parseFloat(w[5]) : p.getLocation().getYaw();
        float pitch = w.length > 6 ? Float.parseFloat(w[6]) : p.getLocation().getPitch();
        p.teleport(new Location(world(), Double.parseDouble(arg(w, 2)), Double.parseDouble(arg(w, 3)), Double.parseDouble(arg(w, 4)), yaw, pitch));
        say("Teleported " + p.getName() + " to " + p.getLocation());
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
        say("Tick " + server.getScheduler().getCurrentTick());
    }

    private void respawn(Player p) {
        if (!p.isDead()) throw new IllegalArgumentException(p.getName() + " is not dead");
        PlayerRespawnEvent ev = new PlayerRespawnEvent(p, world().getSpawnLocation());
        server.getPluginManager().callEvent(ev);
        p.respawn(ev.getRespawnLocation());
        say(p.getName() + " respawned at " + p.getLocation());
    }

    private void look(Player p) {
        Location l = p.getLocation();
        say(String.format(Locale.ROOT, "%s: health %s, level %d, exp %.2f, at %s yaw %.0f pitch %.0f, %s%s%s", p.getName(), health(p),
                p.getLevel(), p.getExp(), l, l.getYaw(), l.getPitch(), p.getGameMode(), p.isDead() ? ", dead" : "", p.isSneaking() ? ", sneaking" : ""));
        Objective side = p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (side == null) return;
        say("sidebar: " + side.getDisplayName());
        for (String entry : side.getEntriesByScore()) say("  " + entry + " [" + side.getScore(entry).getScore() + "]");
    }
}
