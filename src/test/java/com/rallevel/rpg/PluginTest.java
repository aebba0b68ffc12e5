package com.rallevel.rpg;

import com.rallevel.rpg.player.RpgPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.Console;

/**
 * Loads the plug-in into the stand-in server in a fresh folder for each test and drives it with
 * console lines, as the README's start command does. The update checker is switched off unless
 * a test's settings turn it on, so no test reaches an outside host.
 */
public abstract class PluginTest {

    /**
     * A new folder for each test, so no files carry over between tests.
     */
    @TempDir
    protected File dir;
    protected Console console;
    protected RalleVelRPG plugin;

    /** Settings written to config.yml before the start; the jar's defaults fill in the rest. */
    protected String settings() { return ""; }

    @BeforeEach
    void startServer() throws IOException {
        File data = new File(dir, "plugins/RalleVelRPG");
        data.mkdirs();
        String yml = settings();
        // A plain substring check. Any mention of the key in a test's settings leaves the checker
        // as that test sets it.
        if (!yml.contains("update-checker:")) yml += "\nupdate-checker:\n  enabled: false\n";
        // Written before the start, so the plug-in reads these settings when it enables.
        Files.writeString(new File(data, "config.yml").toPath(), yml);
        console = Console.startWithClasspathPlugin(dir);
        plugin = (RalleVelRPG) Bukkit.getPluginManager().getPlugin("RalleVelRPG");
    }

    @AfterEach
    void stopServer() {
        // Null when the start threw, so a failed start does not also fail the teardown.
        if (console != null) console.stop();
    }

    /** Runs each line and returns everything printed, one line per printed line. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Output is collected in the order the lines ran.
            List<String> printed = console.run(line);
            for (String p : printed) out.append(p).append('\n');
        }
        return out.toString();
    }

    protected File dataFolder() { return new File(dir, "plugins/RalleVelRPG"); }

    protected RpgPlayer rpg(String name) {
        // Uses getCached so the helper never creates a record; the player must have joined first.
        return plugin.players().getCached(Bukkit.getPlayerExact(name).getUniqueId());
    }
}
