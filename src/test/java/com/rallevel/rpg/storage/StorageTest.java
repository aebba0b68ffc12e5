/*
 * Checks where the plug-in stores custom mobs and spawn regions: in data.db (SQLite) with no
 * configuration, or in a MySQL/MariaDB database once config.yml says so. Each test changes data
 * through console commands and then reads the tables over its own JDBC connection. It then
 * restarts the server where persistence must be shown. The MySQL test drops both tables first,
 * writes config.yml and restarts before the plug-in opens the database.
 */
package com.rallevel.rpg.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;
import com.rallevel.rpg.RalleVelRPG;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import standin.server.Console;

/**
 * Job 27: custom mobs and spawn regions go to SQLite by default and to MySQL when database.type
 * is mysql. The MySQL server is the MariaDB that .ci/mariadb.sh installs and starts; its address
 * and account come from the system properties rpg.mysql.host, .port, .database, .user, .password
 * (or RPG_MYSQL_HOST and so on), by default that script's.
 */
class StorageTest extends PluginTest {

    private static String mysql(String key, String def) {
        String v = System.getProperty("rpg.mysql." + key, System.getenv("RPG_MYSQL_" + key.toUpperCase()));
        return v == null ? def : v;
    }

    /**
     * These are resolved once, when the class loads, so changing the properties later in a run has
     * no effect.
     */
    private static final String HOST = mysql("host", "127.0.0.1"), PORT = mysql("port", "3306"),
            DB = mysql("database", "rpgtest"), USER = mysql("user", "rpg"), PASS = mysql("password", "rpg");

    /**
     * Joins columns 1 and 2 of each row as "a b;", so one row (ghoul, 40) gives "ghoul 40;" and no
     * rows give "".
     */
    private static String rows(Connection c, String sql) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) sb.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(';');
        }
        return sb.toString();
    }

    private void restart() {
        console.stop();
        console = Console.startWithClasspathPlugin(dir);
        plugin = (RalleVelRPG) Bukkit.getPluginManager().getPlugin("RalleVelRPG");
    }

    @Test
    void sqliteByDefault() throws Exception {
        // No config.yml has been written, so the default type applies.
        assertEquals(Database.Type.SQLITE, plugin.database().type());
        run("/custommob create ghoul", "/custommob edit ghoul xp 40", "/spawnregion create crypt");
        // This separate connection sees only what the plug-in has already written to the file.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder(), "data.db"))) {
            assertEquals("ghoul 40;", rows(c, "SELECT id, xp FROM ss2_custom_mobs"));
            // The 30 is the interval a new region gets.
            assertEquals("crypt 30;", rows(c, "SELECT id, interval_seconds FROM ss2_spawn_regions"));
        }
    }

    @Test
    void mysqlWhenConfigured() throws Exception {
        // SSL is turned off for the test's own connection only; the plug-in's connection is
        // checked separately below.
        String url = "jdbc:mysql://" + HOST + ":" + PORT + "/" + DB + "?useSSL=false&allowPublicKeyRetrieval=true";
        try (Connection c = DriverManager.getConnection(url, USER, PASS); Statement st = c.createStatement()) {
            // The server database outlives test runs, so the tables are dropped to start from
            // nothing.
            st.executeUpdate("DROP TABLE IF EXISTS ss2_custom_mobs");
            st.executeUpdate("DROP TABLE IF EXISTS ss2_spawn_regions");
        }
        // The password is single-quoted so YAML reads it as a string whatever it holds. The update
        // checker is turned off so the restart makes no web requests.
        Files.writeString(new File(dataFolder(), "config.yml").toPath(), "update-checker:\n  enabled: false\n"
                + "database:\n  type: mysql\n  mysql:\n    host: " + HOST + "\n    port: " + PORT + "\n    database: " + DB
                + "\n    user: " + USER + "\n    password: '" + PASS + "'\n");
        // The new config.yml is read only when the plug-in starts again.
        restart();
        assertEquals(Database.Type.MYSQL, plugin.database().type());
        assertTrue(plugin.database().isAvailable());
        // This runs on the plug-in's own connection, and a non-empty Ssl_cipher means that session
        // is encrypted.
        try (PreparedStatement ps = plugin.database().prepare("SHOW SESSION STATUS LIKE 'Ssl_cipher'");
             ResultSet rs = ps.executeQuery()) {
            assertTrue(rs.next() && !rs.getString(2).isEmpty(), "the plug-in's connection is encrypted");
        }
        run("/custommob create ghoul", "/custommob edit ghoul xp 40", "/spawnregion create crypt");
        try (Connection c = DriverManager.getConnection(url, USER, PASS)) {
            assertEquals("ghoul 40;", rows(c, "SELECT id, xp FROM ss2_custom_mobs"));
            assertEquals("crypt 30;", rows(c, "SELECT id, interval_seconds FROM ss2_spawn_regions"));
        }
        // XP 40 after the restart can only come from the MySQL tables.
        restart();
        assertTrue(run("/custommob info ghoul").contains("XP: 40"));
    }
}
