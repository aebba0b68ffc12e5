// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.scoreboard;

/** The score of one entry in one objective. */
public class Score {
    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public int getScore() { return objective.scores.getOrDefault(entry, 0); }
    public void setScore(int s) { objective.scores.put(entry, s); }
}
