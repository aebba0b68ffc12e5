/*
 * Opens one JDBC connection, to MySQL or to a SQLite file depending on the plugin config, and
 * creates the custom mob and spawn region tables when they are missing. connect() sets the
 * availability flag that gates every write, and connection() reopens through connect() whenever
 * the field is null or closed. Writes go through executeSync, either directly or via executeAsync
 * on a scheduler worker. Reads go through prepare(), which hands the statement to the caller to
 * close. executeSync, prepare and connection() all lock this instance, so statement creation and
 * writes never overlap.
 */
package com.rallevel.rpg.storage;

import com.rallevel.rpg.RalleVelRPG;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

/**
 * The storage layer. SQLite by default; MySQL is used when configured.
 * All access goes through a single synchronised connection.
 *
 * <p>If the configured database can't be opened, the failure is logged and
 * {@link #isAvailable()} turns false; writes are then skipped.
 */
public class Database {

    public enum Type { SQLITE, MYSQL }

    private final RalleVelRPG plugin;
    private Type type = Type.SQLITE;
    private Connection connection;
    private boolean available = false;

    public Database(RalleVelRPG plugin) {
        this.plugin = plugin;
    }

    public boolean isAvailable() { return available; }
    public Type type() { return type; }

    /** Open the connection and ensure the schema exists. Returns whether it succeeded. */
    public boolean connect() {
        String t = plugin.getConfig().getString("database.type", "sqlite");
        // Only the value "mysql", ignoring case, selects MySQL; for example "MySQL" gives MYSQL,
        // while "postgres" or a missing key gives SQLITE.
        type = "mysql".equalsIgnoreCase(t) ? Type.MYSQL : Type.SQLITE;
        try {
            if (type == Type.MYSQL) {
                // Try the current driver class name first, then the legacy one.
                loadDriver("com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver");
                String host = plugin.getConfig().getString("database.mysql.host", "localhost");
                int port = plugin.getConfig().getInt("database.mysql.port", 3306);
                String db = plugin.getConfig().getString("database.mysql.database", "minecraft");
                String user = plugin.getConfig().getString("database.mysql.user", "root");
                String pass = plugin.getConfig().getString("database.mysql.password", "");
                String url = "jdbc:mysql://" + host + ":" + port + "/" + db
                        + "?sslMode=REQUIRED&autoReconnect=true&characterEncoding=utf8";
                connection = DriverManager.getConnection(url, user, pass);
            } else {
                loadDriver("org.sqlite.JDBC");
                File folder = plugin.getDataFolder();
                // A failed mkdirs is only warned about; the connection attempt still runs, and if
                // it fails, the catch below handles it.
                if (!folder.exists() && !folder.mkdirs()) {
                    plugin.getLogger().warning("Could not create the plugin data folder.");
                }
                // The configured file name is resolved inside the plugin data folder, and its
                // absolute path goes into the JDBC URL.
                File file = new File(folder, plugin.getConfig().getString("database.sqlite.file", "data.db"));
                connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            }
            // The schema is created before available turns true, so no write runs until both
            // tables exist.
            createSchema();
            available = true;
            plugin.getLogger().info("Storage ready (" + type.name().toLowerCase() + ").");
            return true;
        } catch (Throwable e) {
            available = false;
            plugin.getLogger().log(Level.WARNING,
                    "Could not open the database; custom mobs and spawn regions are disabled.", e);
            return false;
        }
    }

    /**
     * Stops at the first class name that loads. If none loads, nothing is thrown here, and the
     * following getConnection call fails inside connect's catch.
     */
    private void loadDriver(String... candidates) {
        for (String c : candidates) {
            try {
                Class.forName(c);
                return;
            } catch (Throwable ignored) {
                // try the next driver class name
            }
        }
    }

    /**
     * Lazily reopens through connect(), which re-reads the config, so a changed database setting
     * takes effect on reconnect.
     */
    private synchronized Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connect();
        }
        return connection;
    }

    private void createSchema() throws SQLException {
        String[] ddl = {
            "CREATE TABLE IF NOT EXISTS ss2_custom_mobs ("
                    + "id VARCHAR(64) PRIMARY KEY,"
                    + "display_name VARCHAR(255),"
                    + "entity_type VARCHAR(64),"
                    + "level INT,"
                    + "element VARCHAR(32),"
                    + "tier VARCHAR(32),"
                    + "health DOUBLE,"
                    + "damage DOUBLE,"
                    + "xp INT,"
                    + "name_visible INT,"
                    + "equipment TEXT,"
                    + "effects TEXT,"
                    + "drops TEXT,"
                    + "loot_chance DOUBLE)",
            "CREATE TABLE IF NOT EXISTS ss2_spawn_regions ("
                    + "id VARCHAR(64) PRIMARY KEY,"
                    + "world VARCHAR(128),"
                    + "x1 DOUBLE, y1 DOUBLE, z1 DOUBLE,"
                    + "x2 DOUBLE, y2 DOUBLE, z2 DOUBLE,"
                    + "interval_seconds INT,"
                    + "max_alive INT,"
                    + "batch_size INT,"
                    + "activation_radius INT,"
                    + "min_players INT,"
                    + "time_start INT,"
                    + "time_end INT,"
                    + "enabled INT,"
                    + "mob_table TEXT)"
        };
        // Uses the field rather than connection(), because this runs inside connect() right after
        // the connection was assigned.
        Statement st = connection.createStatement();
        try {
            for (String sql : ddl) {
                st.executeUpdate(sql);
            }
        } finally {
            close(st);
        }
    }

    /**
     * Clearing available turns both execute methods into no-ops; prepare() does not check the flag
     * and reconnects through connection().
     */
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (Throwable ignored) {
        }
        available = false;
    }

    // ----------------------------------------------------------------- access

    /** Run a write statement off the main thread. Swallows errors (logged). */
    public void executeAsync(String sql, Object... params) {
        // Checking before scheduling avoids queuing tasks; executeSync checks again on the worker,
        // since the flag may change in between.
        if (!available) return;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> executeSync(sql, params));
    }

    /** Run a write statement on the calling thread. Swallows errors (logged). */
    public synchronized void executeSync(String sql, Object... params) {
        if (!available) return;
        PreparedStatement ps = null;
        try {
            // Any failure here, including one raised while reopening the connection, is logged
            // with the SQL and swallowed.
            ps = connection().prepareStatement(sql);
            bind(ps, params);
            ps.executeUpdate();
        } catch (Throwable e) {
            plugin.getLogger().log(Level.WARNING, "Database write failed: " + sql, e);
        } finally {
            close(ps);
        }
    }

    /**
     * Create a prepared statement bound to the live connection. The <b>caller must close
     * it</b> together with its result set. Use for reads.
     */
    public synchronized PreparedStatement prepare(String sql) throws SQLException {
        // Only statement creation is under the lock; running the statement and reading its results
        // happen outside it, in the caller.
        return connection().prepareStatement(sql);
    }

    /**
     * JDBC parameters are 1-based, so params ("a", 5) bind "a" to the first ? and 5 to the second.
     */
    private void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    /** Safe close of anything AutoCloseable (Statement, ResultSet…). */
    public static void close(AutoCloseable closeable) {
        // Close failures are dropped so cleanup in finally blocks never throws.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
