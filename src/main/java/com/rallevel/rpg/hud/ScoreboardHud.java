package com.rallevel.rpg.hud;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The RPG sidebar. Each player who sees it gets a scoreboard of their own, recognised by its
 * objective name, so nothing is kept here between calls.
 */
public class ScoreboardHud {

    /**
     * show and hide recognise the player's board only by this objective name.
     */
    private static final String OBJECTIVE = "ss2hud";

    /** Shows the sidebar, or updates the one already shown; the first line gets the top score. */
    public void show(Player player, String title, List<String> lines) {
        Scoreboard board = player.getScoreboard();
        Objective obj = board == null ? null : board.getObjective(OBJECTIVE);
        // A player on any other board, the main one included, is moved to a new board of their
        // own.
        boolean fresh = obj == null;
        if (fresh) {
            board = Bukkit.getScoreboardManager().getNewScoreboard();
            obj = board.registerNewObjective(OBJECTIVE, "dummy");
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);
        }
        obj.setDisplayName(title);
        Set<String> shown = new HashSet<>();
        // Scores count down to 1, so the first line sits at the top. Example: 3 lines get 3, 2, 1.
        int score = lines.size();
        for (String line : lines) {
            // A sidebar holds each text once, so a repeated line is made distinct with resets.
            String entry = line;
            while (!shown.add(entry)) entry += ChatColor.RESET;
            obj.getScore(entry).setScore(score--);
        }
        // Lines whose text changed since the last update are taken off.
        for (String old : new HashSet<>(board.getEntries())) {
            if (!shown.contains(old)) board.resetScores(old);
        }
        // An existing board is updated in place and needs no reassignment.
        if (fresh) player.setScoreboard(board);
    }

    /** Takes the sidebar away at once by handing the player back the main scoreboard. */
    public void hide(Player player) {
        Scoreboard board = player.getScoreboard();
        if (board != null && board.getObjective(OBJECTIVE) != null) {
            // The board that show replaced is not kept; the player always returns to the main
            // scoreboard.
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }
}
