// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One objective: a display name, a slot and a score per entry. */
public class Objective {
    private final Scoreboard board;
    private final String name;
    private String displayName;
    final Map<String, Integer> scores = new LinkedHashMap<>();

    Objective(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
        this.displayName = name;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String n) { displayName = n; }

    public void setDisplaySlot(DisplaySlot slot) {
        board.slots.values().removeIf(o -> o == this);
        if (slot != null) board.slots.put(slot, this);
    }

    public Score getScore(String entry) { return new Score(this, entry); }

    /** Entries with a score, highest first (how a sidebar lists them). */
    public List<String> getEntriesByScore() {
        List<String> out = new ArrayList<>(scores.keySet());
        out.sort((a, b) -> scores.get(b) - scores.get(a));
        return out;
    }
}
