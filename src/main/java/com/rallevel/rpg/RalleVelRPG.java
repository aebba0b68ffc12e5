/*
 * Serves as the plugin's entry point, and everything else reaches shared state through it.
 * onEnable builds the config wrapper, messages and every manager in a fixed order, loads their
 * data, and only then registers listeners and commands. It then starts repeating scheduler tasks
 * for the HUD, TPS sampling, spawning, dungeon upkeep and autosave, and refreshes players who are
 * already online. Each manager is exposed through an accessor, so other classes reach the shared
 * instances through this plugin object. onDisable cancels the tasks, shuts down and saves the
 * managers, and closes the database last.
 */
package com.rallevel.rpg;

import com.rallevel.rpg.bstats.Metrics;
import com.rallevel.rpg.combat.CombatManager;
import com.rallevel.rpg.combat.DamageListener;
import com.rallevel.rpg.command.CustomMobCommand;
import com.rallevel.rpg.command.DungeonCommand;
import com.rallevel.rpg.command.RpgCommand;
import com.rallevel.rpg.config.PluginConfig;
import com.rallevel.rpg.dungeon.DungeonClass;
import com.rallevel.rpg.dungeon.DungeonLevelManager;
import com.rallevel.rpg.dungeon.DungeonListener;
import com.rallevel.rpg.dungeon.DungeonManager;
import com.rallevel.rpg.hud.HudTask;
import com.rallevel.rpg.hud.ScoreboardHud;
import com.rallevel.rpg.item.ItemStats;
import com.rallevel.rpg.level.ExperienceListener;
import com.rallevel.rpg.level.LevelManager;
import com.rallevel.rpg.listener.ConnectionListener;
import com.rallevel.rpg.mob.MobListener;
import com.rallevel.rpg.mob.MobManager;
import com.rallevel.rpg.mob.custom.CustomMobManager;
import com.rallevel.rpg.party.PartyFinderManager;
import com.rallevel.rpg.party.PartyManager;
import com.rallevel.rpg.player.PlayerManager;
import com.rallevel.rpg.player.RpgPlayer;
import com.rallevel.rpg.skill.InteractListener;
import com.rallevel.rpg.skill.SkillManager;
import com.rallevel.rpg.spawn.SpawnManager;
import com.rallevel.rpg.spawn.TpsMonitor;
import com.rallevel.rpg.storage.Database;
import com.rallevel.rpg.util.Msg;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class RalleVelRPG extends JavaPlugin {

    /**
     * Parsed settings wrapper built from the saved config file; it is separate from the
     * FileConfiguration that getConfig() returns, and the config() accessor hands out this wrapper
     * rather than that one.
     */
    private PluginConfig config;
    private PlayerManager playerManager;
    private CombatManager combatManager;
    private LevelManager levelManager;
    private SkillManager skillManager;
    private ScoreboardHud scoreboardHud;
    private MobManager mobManager;
    private DungeonManager dungeonManager;
    private DungeonLevelManager dungeonLevelManager;
    private PartyManager partyManager;
    private PartyFinderManager partyFinderManager;
    private Database database;
    private CustomMobManager customMobManager;
    private SpawnManager spawnManager;
    private TpsMonitor tpsMonitor;
    private Metrics metrics;
    private com.rallevel.rpg.item.NamedItemManager namedItemManager;
    private com.rallevel.rpg.item.EdibleItemManager edibleItemManager;
    private com.rallevel.rpg.item.SpellBookManager spellBookManager;
    private com.rallevel.rpg.combat.SwordChargeManager swordChargeManager;
    private com.rallevel.rpg.util.Messages messages;
    private com.rallevel.rpg.hud.ScoreboardConfig scoreboardConfig;

    /**
     * Handles to the repeating tasks are kept so onDisable can cancel them. Each one stays null if
     * onEnable fails before creating it, which is why onDisable checks every handle for null.
     */
    private BukkitTask hudTask;
    private BukkitTask dungeonTask;
    private BukkitTask spawnTask;
    private BukkitTask tpsTask;
    private BukkitTask autosaveTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no file exists yet. It must run before
        // PluginConfig is built, so the wrapper always has a file to read.
        saveDefaultConfig();
        this.config = new PluginConfig(this);
        // The prefix is set before the messages load and before any listener or command exists, so
        // every message sent afterwards already carries it.
        Msg.setPrefix(config.messagePrefix);
        this.messages = new com.rallevel.rpg.util.Messages(this);
        messages.load();

        this.playerManager = new PlayerManager(this);
        this.mobManager = new MobManager(this);
        this.combatManager = new CombatManager(this);
        this.levelManager = new LevelManager(this);
        this.skillManager = new SkillManager(this);
        this.scoreboardHud = new ScoreboardHud();
        this.swordChargeManager = new com.rallevel.rpg.combat.SwordChargeManager(this);

        // database + custom mobs
        this.database = new Database(this);
        // The connection is opened before the custom mob and spawn managers are created and load
        // their data.
        database.connect();
        this.customMobManager = new CustomMobManager(this);
        this.spawnManager = new SpawnManager(this);
        customMobManager.loadAll();
        spawnManager.loadAll();

        this.partyManager = new PartyManager();

        this.partyFinderManager = new PartyFinderManager(this);
        this.dungeonLevelManager = new DungeonLevelManager(this);
        this.dungeonManager = new DungeonManager(this);
        this.dungeonManager.load();

        this.namedItemManager = new com.rallevel.rpg.item.NamedItemManager(this);
        namedItemManager.load();
        this.edibleItemManager = new com.rallevel.rpg.item.EdibleItemManager(this);
        edibleItemManager.load();
        this.spellBookManager = new com.rallevel.rpg.item.SpellBookManager(this);
        spellBookManager.load();
        this.scoreboardConfig = new com.rallevel.rpg.hud.ScoreboardConfig(this);
        scoreboardConfig.load();

        // Listeners and commands are registered only after every manager has been built and
        // loaded. An event or command that fires right away therefore finds non-null accessors.
        registerListeners();
        registerCommands();

        // HUD refresh task
        hudTask = new HudTask(this).runTaskTimer(this, 20L, 20L);

        // TPS sampler every tick; spawn manager once per second
        this.tpsMonitor = new TpsMonitor();
        // The monitor is handed to the spawn manager before either task starts. Sampling begins
        // after 1 tick, while the first spawn tick waits 40 ticks (2 seconds at 20 ticks per
        // second), so about 39 samples exist before spawning first runs.
        spawnManager.setTpsMonitor(tpsMonitor);
        tpsTask = getServer().getScheduler().runTaskTimer(this, tpsMonitor, 1L, 1L);
        spawnTask = getServer().getScheduler().runTaskTimer(this, new Runnable() {
            @Override public void run() { spawnManager.tick(); }
        }, 40L, 20L);

        // dungeon upkeep once per second
        dungeonTask = getServer().getScheduler().runTaskTimer(this, new Runnable() {
            // With a delay and period of 20 ticks, the first upkeep runs one second after enable
            // and then once per second.
            @Override public void run() { dungeonManager.tick(); }
        }, 20L, 20L);

        // autosave every 5 minutes
        autosaveTask = getServer().getScheduler().runTaskTimer(this, new Runnable() {
            // 6000 ticks divided by 20 ticks per second is 300 seconds, so the first save happens
            // five minutes after enable, not at enable.
            @Override public void run() { playerManager.saveAll(); }
        }, 6000L, 6000L);

        // Refresh everyone already online
        for (Player p : getServer().getOnlinePlayers()) {
            // Players already online when the plugin enables, for example after a reload, get no
            // join event, so their state is rebuilt here. Only players with a class get their max
            // stats recomputed from their equipped item stats, their displayed health reapplied
            // and their XP bar set.
            RpgPlayer rp = playerManager.get(p);
            if (rp.hasClass()) {
                rp.recalcMax(ItemStats.of(p));
                rp.applyDisplayHealth(p);
                levelManager.applyXpBar(p, rp);
            }
        }

        // Charts are added only after every manager exists, because each chart callback reads a
        // manager when it samples.
        this.metrics = new Metrics(this, 33456);
        registerMetricsCharts();

        // The update checker is created and started only when it is enabled in the config, using
        // the configured slug and interval in hours.
        if (config.updateCheckerEnabled) {
            new com.rallevel.rpg.update.UpdateChecker(this,
                    config.updateCheckerSlug, config.updateCheckerIntervalHours).start();
        }

        getLogger().info("RalleVelRPG enabled. Choose a class with /class.");
    }

    @Override
    public void onDisable() {
        // Every field is null-checked because a failed onEnable can leave any of them unset.
        // Repeating tasks are cancelled before the spawn and dungeon managers shut down, so no
        // tick runs against a stopped manager.
        if (metrics != null) metrics.shutdown();
        if (swordChargeManager != null) swordChargeManager.shutdown();
        if (hudTask != null) hudTask.cancel();
        if (dungeonTask != null) dungeonTask.cancel();
        if (spawnTask != null) spawnTask.cancel();
        if (tpsTask != null) tpsTask.cancel();
        if (spawnManager != null) spawnManager.shutdown();
        // The dungeon manager shuts down before its state is saved, so the save sees the state
        // after shutdown.
        if (dungeonManager != null) { dungeonManager.shutdown(); dungeonManager.save(); }
        if (autosaveTask != null) autosaveTask.cancel();
        // The final save runs whatever time is left on the autosave schedule, and the database is
        // closed only after it.
        if (playerManager != null) playerManager.saveAll();
        if (database != null) database.close();
        getLogger().info("RalleVelRPG disabled. Player data saved.");
    }

    /**
     * Each listener is registered with this plugin as its owner, so Bukkit drops them when the
     * plugin disables. ItemAbilityListener is the only one built without a reference to the
     * plugin.
     */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new ConnectionListener(this), this);
        getServer().getPluginManager().registerEvents(new DamageListener(this), this);
        getServer().getPluginManager().registerEvents(new ExperienceListener(this), this);
        getServer().getPluginManager().registerEvents(new InteractListener(this), this);
        getServer().getPluginManager().registerEvents(new MobListener(this), this);
        getServer().getPluginManager().registerEvents(new DungeonListener(this), this);
        getServer().getPluginManager().registerEvents(new com.rallevel.rpg.mob.custom.CustomMobListener(this), this);
        getServer().getPluginManager().registerEvents(new com.rallevel.rpg.gui.GuiListener(this), this);
        getServer().getPluginManager().registerEvents(new com.rallevel.rpg.item.ItemAbilityListener(), this);
        getServer().getPluginManager().registerEvents(new com.rallevel.rpg.item.EdibleListener(this), this);
        getServer().getPluginManager().registerEvents(new com.rallevel.rpg.item.SpellBookListener(this), this);
        getServer().getPluginManager().registerEvents(new com.rallevel.rpg.combat.SwordChargeListener(this), this);
    }

    private void registerCommands() {
        RpgCommand rpg = new RpgCommand(this);
        // One object serves as both executor and tab completer for every listed name, so it
        // receives all of these labels.
        bind(rpg, rpg, "rpg", "class", "stats", "allocate", "skill", "soul", "hud", "rpgitem");

        DungeonCommand dungeon = new DungeonCommand(this);
        bind(dungeon, dungeon, "dungeon", "party", "essence", "catacombs");

        CustomMobCommand custommob = new CustomMobCommand(this);
        bind(custommob, custommob, "custommob", "spawnregion");

        com.rallevel.rpg.command.NamedItemCommand nameditem = new com.rallevel.rpg.command.NamedItemCommand(this);
        bind(nameditem, nameditem, "nameditem");

        com.rallevel.rpg.command.EdibleCommand edible = new com.rallevel.rpg.command.EdibleCommand(this);
        bind(edible, edible, "edible");

        com.rallevel.rpg.command.SpellBookCommand spellbook = new com.rallevel.rpg.command.SpellBookCommand(this);
        bind(spellbook, spellbook, "spellbook");
    }

    /**
     * getCommand returns null for a name not declared in plugin.yml. That name is logged and
     * skipped instead of aborting enable, and the remaining names still bind.
     */
    private void bind(org.bukkit.command.CommandExecutor exec, org.bukkit.command.TabCompleter tab, String... names) {
        for (String name : names) {
            PluginCommand cmd = getCommand(name);
            if (cmd != null) { cmd.setExecutor(exec); cmd.setTabCompleter(tab); }
            else getLogger().warning("Command '" + name + "' missing from plugin.yml.");
        }
    }

    /** Anonymous usage statistics via bStats. */
    private void registerMetricsCharts() {
        // Counts online players by class display name at sample time. Players with no cached
        // RpgPlayer, or with no class, are skipped. merge with Integer::sum inserts 1 for the
        // first player of a class and adds 1 for each later one, so two players of one class and
        // one of another give two entries valued 2 and 1.
        metrics.addCustomChart(new Metrics.AdvancedPie("classes_in_use", () -> {
            java.util.Map<String, Integer> out = new java.util.HashMap<>();
            for (Player p : getServer().getOnlinePlayers()) {
                RpgPlayer rp = playerManager.getCached(p.getUniqueId());
                if (rp != null && rp.hasClass()) {
                    out.merge(rp.getRpgClass().display(), 1, Integer::sum);
                }
            }
            return out;
        }));
        // Any storage type other than MYSQL is reported as SQLite.
        metrics.addCustomChart(new Metrics.SimplePie("storage_type",
                () -> database.type() == Database.Type.MYSQL ? "MySQL" : "SQLite"));
        metrics.addCustomChart(new Metrics.SimplePie("overworld_monsters",
                () -> config.mobsEnabled ? "Enabled" : "Disabled"));
        // Each line chart reports the number of entries defined at the moment it is sampled, read
        // from the matching manager.
        metrics.addCustomChart(new Metrics.SingleLineChart("dungeon_floors_configured",
                () -> dungeonManager.floors().size()));
        metrics.addCustomChart(new Metrics.SingleLineChart("custom_mobs_defined",
                () -> customMobManager.all().size()));
        metrics.addCustomChart(new Metrics.SingleLineChart("named_items_defined",
                () -> namedItemManager.all().size()));
        metrics.addCustomChart(new Metrics.SingleLineChart("edible_items_defined",
                () -> edibleItemManager.all().size()));
        metrics.addCustomChart(new Metrics.SingleLineChart("spell_books_defined",
                () -> spellBookManager.all().size()));
        // Each classed player is counted under the role with the highest level. Because the
        // comparison is strict, a tie keeps the earlier enum constant: levels 3, 5 and 5 pick the
        // second role. A player whose role levels are all 0 or less leaves best null and is not
        // counted.
        metrics.addCustomChart(new Metrics.AdvancedPie("dungeon_roles_played", () -> {
            java.util.Map<String, Integer> out = new java.util.HashMap<>();
            for (Player p : getServer().getOnlinePlayers()) {
                RpgPlayer rp = playerManager.getCached(p.getUniqueId());
                if (rp == null || !rp.hasClass()) continue;
                DungeonClass best = null;
                int bestLevel = 0;
                for (DungeonClass dc : DungeonClass.values()) {
                    int lvl = rp.getRoleLevel(dc);
                    if (lvl > bestLevel) { bestLevel = lvl; best = dc; }
                }
                if (best != null) out.merge(best.display(), 1, Integer::sum);
            }
            return out;
        }));
    }

    /**
     * Each accessor returns the instance assigned in onEnable, so it returns null if called before
     * enable has reached that assignment.
     */
    public PluginConfig config() { return config; }
    public PlayerManager players() { return playerManager; }
    public CombatManager combat() { return combatManager; }
    public LevelManager levels() { return levelManager; }
    public SkillManager skills() { return skillManager; }
    public ScoreboardHud hud() { return scoreboardHud; }
    public MobManager mobs() { return mobManager; }
    public DungeonManager dungeons() { return dungeonManager; }
    public DungeonLevelManager dungeonLevels() { return dungeonLevelManager; }
    public PartyManager parties() { return partyManager; }
    public PartyFinderManager partyFinder() { return partyFinderManager; }
    public Database database() { return database; }
    public CustomMobManager customMobs() { return customMobManager; }
    public SpawnManager spawns() { return spawnManager; }
    public TpsMonitor tps() { return tpsMonitor; }
    public com.rallevel.rpg.item.NamedItemManager namedItems() { return namedItemManager; }
    public com.rallevel.rpg.item.EdibleItemManager edibles() { return edibleItemManager; }
    public com.rallevel.rpg.item.SpellBookManager spellbooks() { return spellBookManager; }
    public com.rallevel.rpg.combat.SwordChargeManager swordCharge() { return swordChargeManager; }
    public com.rallevel.rpg.util.Messages messages() { return messages; }
    public com.rallevel.rpg.hud.ScoreboardConfig scoreboardConfig() { return scoreboardConfig; }
}
