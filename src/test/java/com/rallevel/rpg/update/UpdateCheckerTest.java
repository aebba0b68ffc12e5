package com.rallevel.rpg.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The update checker against a project files page served on this machine. The plug-in's own
 * checker (interval-hours: 1) runs 100 ticks after the start and then every 72000 ticks, so what
 * each check logs comes back from the tick line that runs it.
 */
class UpdateCheckerTest extends PluginTest {

    /**
     * Port 0 lets the system pick a free port, and the URLs read the chosen one back.
     */
    private final HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final String files = "http://127.0.0.1:" + web.getAddress().getPort() + "/rpg/files";
    /** The files page served; null answers HTTP 404. */
    private volatile String page;
    private long wait = 100;

    UpdateCheckerTest() throws IOException {
        web.createContext("/rpg/files", ex -> {
            // Read once, so the status and the body come from the same page even if a test changes
            // it meanwhile.
            String p = page;
            byte[] body = (p == null ? "" : p).getBytes(StandardCharsets.UTF_8);
            // A null page gives 404 with an empty body.
            ex.sendResponseHeaders(p == null ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();
    }

    @AfterEach
    void stopWeb() { web.stop(0); }

    @Override
    protected String settings() {
        return "update-checker:\n  enabled: true\n  base-url: http://127.0.0.1:" + web.getAddress().getPort()
                + "/\n  project-slug: rpg\n  interval-hours: 1\n";
    }

    /** Serves the page, runs the ticks up to the checker's next run and returns what was printed. */
    private String check(String html) {
        page = html;
        String out = run("tick " + wait);
        // Only the first check waits the 100 ticks to the first run. Each later one waits the
        // 72000-tick interval, one hour at 20 ticks a second.
        wait = 72000;
        return out;
    }

    private static String row(int id, String version) {
        // One listed file: its id ends the link, and its version follows the plug-in name in the
        // link text.
        return "<table><tr><td><a href=\"/rpg/files/" + id + "\">RalleVelRPG " + version + "</a></td></tr></table>";
    }

    @Test
    void newerVersionIsLoggedAndAPageWithoutFilesIsReported() {
        // The server runs 1.0.0, so 9.9.9 is newer.
        assertTrue(check(row(123, "9.9.9")).contains(
                "A newer version is available: 9.9.9 (this server is running 1.0.0). " + files));
        assertTrue(check("<p>No files yet.</p>").contains("couldn't find a file listing"));
    }

    @Test
    void versionsCompareNumberByNumber() {
        assertTrue(check(row(1, "1.0.0.1")).contains("A newer version is available: 1.0.0.1"));
        // 0.99.99 loses on the first part, 0 against 1, despite its larger later numbers.
        assertTrue(check(row(2, "0.99.99")).contains("A different version is listed: 0.99.99"));
        // A missing part counts as 0: equal, so not newer.
        assertTrue(check(row(3, "1.0")).contains("A different version is listed: 1.0 "));
    }

    @Test
    void theRunningVersionIsTrackedByFileIdAndErrorsAreLogged() {
        // The first check of the running version only records its file id, 5.
        assertTrue(check(row(5, "1.0.0")).contains("baseline recorded (current file id 5)"));
        assertFalse(check(row(5, "1.0.0")).contains("[WARNING]"));
        // The same version under a new id, 6, counts as a new file.
        assertTrue(check(row(6, "1.0.0")).contains("A new RalleVelRPG file is available: " + files + "/6 "));
        assertTrue(check(null).contains("Update check: project page returned HTTP 404."));
        // Stopping the server makes the next fetch fail to connect.
        web.stop(0);
        assertTrue(check(null).contains("Update check: could not reach " + files + " ("));
    }
}
