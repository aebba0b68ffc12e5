// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.scoreboard;

/** Hands out the server's main scoreboard and new empty ones. */
public class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() { return main; }
    public Scoreboard getNewScoreboard() { return new Scoreboard(); }
}
