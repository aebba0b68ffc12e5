package com.rallevel.rpg.update;

import com.rallevel.rpg.RalleVelRPG;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Notifies operators when a newer RalleVelRPG build is published on dev.bukkit.org.
 *
 * <p>The check <em>never installs anything</em>: it just logs a warning. It runs once,
 * or periodically when an interval is given. If anything fails, the failure is logged
 * and the plugin carries on.
 *
 * <p>How it works: the public project "files" page is read. Its first file entry is
 * taken as the newest upload, and the first version-looking token near it as its version.
 * If that version differs from the one running, we warn. The newest file's id is also
 * remembered, so re-uploads under the same version number can still be spotted later.
 *
 * <p>A fresh install records the current file as a baseline instead of warning, since
 * there's no previous file to compare against.
 */
public class UpdateChecker {

    /**
     * The first match in page order is taken as the newest file, so this relies on the listing
     * being newest-first.
     */
    private static final Pattern FILE_ID = Pattern.compile("/files/(\\d+)");
    /** First dotted-numeric token in a chunk of file-listing HTML, e.g. "1.1.1". */
    private static final Pattern VERSION_TOKEN = Pattern.compile("(\\d+(?:\\.\\d+){1,3})");
    /**
     * Caps the read in characters; a longer page is cut off and only its start is parsed.
     */
    private static final int MAX_BODY = 400_000;

    private final RalleVelRPG plugin;
    private final String projectSlug;
    /** Projects address the slug is appended to (update-checker.base-url). */
    private final String baseUrl;
    private final int intervalHours;

    public UpdateChecker(RalleVelRPG plugin, String projectSlug, int intervalHours) {
        this.plugin = plugin;
        this.projectSlug = projectSlug;
        this.baseUrl = plugin.config().updateCheckerBaseUrl;
        this.intervalHours = intervalHours;
    }

    /** Kick off the background check. */
    public void start() {
        Runnable task = () -> {
            try {
                checkNow();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Update check failed; skipping until the next attempt.", t);
            }
        };

        if (intervalHours <= 0) {
            // Run once; do not reschedule.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
        } else {
            // Hours to server ticks at 20 ticks per second, e.g. 6 hours gives 6 × 3600 × 20 =
            // 432000; the first run is after a 100-tick delay.
            long periodTicks = intervalHours * 60L * 60L * 20L;
            plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, task, 100L, periodTicks);
        }
    }

    private void checkNow() throws Exception {
        String body = fetch(baseUrl + projectSlug + "/files");
        if (body == null) {
            return; // already logged
        }

        Matcher m = FILE_ID.matcher(body);
        if (!m.find()) {
            plugin.getLogger().warning("Update check: couldn't find a file listing on the project page. "
                    + "The page layout may have changed.");
            return;
        }
        // The regex allows only digits, but an id longer than an int throws here and is logged by
        // the task wrapper.
        int latestId = Integer.parseInt(m.group(1));

        // Look at the newest file's row to pull out its version label (best-effort).
        String latestRow = body.substring(Math.max(0, m.start() - 20),
                Math.min(body.length(), m.end() + 160));

        String running = plugin.getDescription().getVersion();
        String latestVersion = extractVersionToken(latestRow);

        // A listed version different from the one running: warn.
        if (latestVersion != null && running != null && !latestVersion.equals(running)) {
            announce(latestVersion, running);
            // Saving state here means the id comparison below uses this file as the baseline next
            // time.
            saveState(latestId, latestVersion);
            return;
        }

        // Version matches what we run (or can't be read). Use the file id to catch a same-
        // version re-upload: the newest file's id changing since last run means a new build.
        int last = loadPreviousFileId();
        // Zero means no state file, or one that could not be read, so the first run only records a
        // baseline.
        if (last <= 0) {
            plugin.getLogger().info("Update check: baseline recorded (current file id " + latestId + ").");
        } else if (latestId != last) {
            plugin.getLogger().warning("A new RalleVelRPG file is available: "
                    + baseUrl + projectSlug + "/files/" + latestId
                    + " (this server is running " + running + ").");
        }

        // Saved even when the version is unreadable, so only the id is kept for the next
        // comparison.
        saveState(latestId, latestVersion);
    }

    private void announce(String latestVersion, String running) {
        // Equal or non-numeric versions compare as 0 and get the milder "different" wording.
        String word = compareVersions(latestVersion, running) > 0 ? "A newer version is available"
                : "A different version is listed";
        plugin.getLogger().warning(word + ": " + latestVersion + " (this server is running " + running + "). "
                + baseUrl + projectSlug + "/files");
    }

    /** Pull the first plausible version-looking token out of a chunk of HTML. */
    private String extractVersionToken(String fragment) {
        Matcher vt = VERSION_TOKEN.matcher(fragment);
        return vt.find() ? vt.group(1) : null;
    }

    /** Compare two dotted version strings numerically. Positive if {@code a} is newer. */
    private int compareVersions(String a, String b) {
        try {
            String[] pa = a.split("\\.");
            String[] pb = b.split("\\.");
            int n = Math.max(pa.length, pb.length);
            for (int i = 0; i < n; i++) {
                // A missing component counts as 0, so "1.2" and "1.2.0" compare equal; a
                // non-numeric part ends the loop and returns 0.
                int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
                int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
                if (va != vb) {
                    // Subtraction gives only the sign; e.g. "1.10" against "1.9" gives 10 - 9 = 1,
                    // so it is newer.
                    return va - vb;
                }
            }
        } catch (NumberFormatException ignored) {
            // not comparable; treat as equal
        }
        return 0;
    }

    /** Polite GET with timeouts and a bounded read. Returns null on any failure. */
    private String fetch(String urlString) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent",
                    "RalleVelRPG/" + plugin.getDescription().getVersion() + " (update checker)");
            conn.setRequestProperty("Accept", "text/html");

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                plugin.getLogger().warning("Update check: project page returned HTTP " + code + ".");
                return null;
            }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buf = new char[4096];
                int read;
                int total = 0;
                // The check runs before each read, so the body can go past MAX_BODY by up to one
                // 4096-char buffer.
                while (total < MAX_BODY && (read = reader.read(buf)) != -1) {
                    sb.append(buf, 0, read);
                    total += read;
                }
            }
            return sb.toString();
        } catch (IOException e) {
            plugin.getLogger().warning("Update check: could not reach " + urlString + " (" + e.getMessage() + ").");
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // ------------------------------------------------------------------ state

    private File stateFile() {
        return new File(plugin.getDataFolder(), "update-checker.yml");
    }

    private int loadPreviousFileId() {
        File file = stateFile();
        if (!file.exists()) {
            return 0;
        }
        try {
            // Catches Throwable so a corrupt file counts as "no baseline" instead of stopping the
            // check.
            return YamlConfiguration.loadConfiguration(file).getInt("last-seen-file-id", 0);
        } catch (Throwable t) {
            return 0;
        }
    }

    private void saveState(int latestId, String latestVersion) {
        try {
            // Writes a fresh document, replacing the whole file, so only these two keys are ever
            // kept.
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("last-seen-file-id", latestId);
            if (latestVersion != null) {
                yaml.set("last-seen-version", latestVersion);
            }
            yaml.save(stateFile());
        } catch (Throwable ignored) {
            // Best-effort persistence.
        }
    }
}
