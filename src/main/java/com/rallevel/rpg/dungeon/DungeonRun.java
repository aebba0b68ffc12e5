package com.rallevel.rpg.dungeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;

/**
 * One party's pass through a floor: roles, wave progress, the mobs still alive, downed
 * players, secrets found, the clock, and the score and grade worked out from all of it.
 */
public class DungeonRun {

    /** Waves are cleared first, then the watcher bars the Blood Door, then the boss; then it is over. */
    public enum Phase { CLEARING, WATCHER, BOSS, FINISHED }

    /** Grades from best to worst, with the total score each needs and the colour it shows in. */
    private static final String[] GRADES = {"S+", "S", "A", "B", "C", "D"};
    /**
     * Must stay in descending order and end at 0, so the scan in gradeIndex always stops inside
     * the array.
     */
    private static final int[] GRADE_MIN = {370, 340, 300, 240, 170, 0};
    /**
     * GRADES, GRADE_MIN and GRADE_COLORS are read by one shared index, so they must keep the same
     * length and order.
     */
    private static final ChatColor[] GRADE_COLORS = {ChatColor.GOLD, ChatColor.GOLD, ChatColor.GREEN,
            ChatColor.AQUA, ChatColor.YELLOW, ChatColor.RED};

    private final UUID runId = UUID.randomUUID();
    private final DungeonFloor floor;
    private final List<UUID> members;
    private final Map<UUID, DungeonClass> roles = new HashMap<>();
    private final Set<UUID> liveMobs = new HashSet<>();
    private final Set<UUID> ghosts = new HashSet<>();
    private final Map<UUID, Double> reviveProgress = new HashMap<>();
    private final Set<Integer> secretsFound = new HashSet<>();
    // The clock runs from creation until markFinished().
    private final long startedAt = System.currentTimeMillis();
    /**
     * -1 means the run is still going; elapsedMillis reads the live clock until markFinished sets
     * this.
     */
    private long finishedAt = -1;

    private Phase phase = Phase.CLEARING;
    private int wave, wavesCleared, kills, deaths;
    private UUID watcherId, bossId;
    private boolean bossSpawned, rewarded;

    /** The member list is copied, so it stays the party as it entered even as players leave. */
    public DungeonRun(DungeonFloor floor, List<UUID> members) {
        this.floor = floor;
        this.members = Collections.unmodifiableList(new ArrayList<>(members));
    }

    public UUID runId()          { return runId; }
    public DungeonFloor floor()  { return floor; }
    public List<UUID> members()  { return members; }

    public void setRole(UUID player, DungeonClass role) { roles.put(player, role); }
    public DungeonClass roleOf(UUID player)             { return roles.get(player); }

    public Phase phase()              { return phase; }
    public void setPhase(Phase phase) { this.phase = phase; }

    // ----- waves and mobs ----------------------------------------------------

    /** Advances the wave counter; called before each wave spawns, so the first wave is 1. */
    public void nextWave()        { wave++; }
    public int wave()             { return wave; }
    /**
     * Only cleared waves score, through bonusScore; the wave counter itself does not.
     */
    public void markWaveCleared() { wavesCleared++; }

    /** The live set of this run's mob ids; the manager adds and removes entries directly. */
    public Set<UUID> liveMobs() { return liveMobs; }
    /**
     * Each kill adds 1 to bonusScore, within its cap of 100.
     */
    public void addKill()       { kills++; }

    public UUID watcherId()               { return watcherId; }
    public void setWatcherId(UUID id)     { watcherId = id; }
    public UUID bossId()                  { return bossId; }
    public void setBossId(UUID id)        { bossId = id; }
    public void setBossSpawned(boolean v) { bossSpawned = v; }

    // ----- downs and revives -------------------------------------------------

    /** Counts a death and turns the player into a ghost until revived. */
    public void down(UUID player) {
        // Every call counts a death, even for a player who is already a ghost; the ghost set just
        // keeps one entry.
        deaths++;
        ghosts.add(player);
    }

    public boolean isGhost(UUID player) { return ghosts.contains(player); }

    /** Brings a ghost back and drops their revive progress; does nothing for a player who isn't down. */
    public void revive(UUID player) {
        ghosts.remove(player);
        reviveProgress.remove(player);
    }

    public double reviveProgress(UUID player)              { return reviveProgress.getOrDefault(player, 0D); }
    /**
     * Progress adds up without a cap here.
     */
    public void addReviveProgress(UUID player, double amt) { reviveProgress.put(player, reviveProgress(player) + amt); }
    public void resetReviveProgress(UUID player)           { reviveProgress.remove(player); }

    // ----- secrets -----------------------------------------------------------

    public Set<Integer> secretsFound() { return secretsFound; }

    /** Marks a secret (by its index on the floor) found; true only for the first finder. */
    public boolean findSecret(int index) { return secretsFound.add(index); }

    public int totalSecrets() { return floor.secrets().size(); }

    // ----- clock and end -----------------------------------------------------

    private long elapsedMillis() {
        // A finished run reports its frozen length; a live run grows with each call.
        return (finishedAt >= 0 ? finishedAt : System.currentTimeMillis()) - startedAt;
    }

    /** True once the elapsed time reaches the floor's time limit. */
    public boolean isOverTime() { return elapsedMillis() >= floor.timeLimitSeconds() * 1000L; }

    /** Ends the run: the phase becomes FINISHED and the clock stops. */
    public void markFinished() {
        phase = Phase.FINISHED;
        finishedAt = System.currentTimeMillis();
    }

    public boolean isRewarded()        { return rewarded; }
    public void setRewarded(boolean v) { rewarded = v; }

    /** Elapsed time as minutes and seconds, e.g. {@code 4:05}. */
    public String formattedTime() {
        long s = elapsedMillis() / 1000L;
        // Minutes are not folded into hours: 3725 s shows as 62:05.
        return String.format("%d:%02d", s / 60, s % 60);
    }

    public int deaths() { return deaths; }

    // ----- score (each part 0 to 100) ----------------------------------------

    /** 100 with no deaths, 20 less for each death. */
    public int skillScore() { return Math.max(0, 100 - 20 * deaths); }

    /** The share of the floor's secrets found; a floor without secrets gives full marks. */
    public int exploreScore() {
        int total = totalSecrets();
        // Example: 2 of 3 secrets gives round(66.67) = 67.
        return total == 0 ? 100 : (int) Math.round(100.0 * secretsFound.size() / total);
    }

    /** 100 within the floor's par time, falling evenly to 0 at twice the par time. */
    public int speedScore() {
        double par = floor.parTimeSeconds();
        double over = elapsedMillis() / 1000.0 - par;
        // Example: par 300 s and 450 s elapsed gives over = 150 and a score of 50. A run under par
        // has a negative over and is capped at 100.
        return (int) Math.round(Math.max(0, Math.min(100, 100 - 100 * over / par)));
    }

    /** 10 for each cleared wave plus 1 for each kill, at most 100. */
    public int bonusScore() { return Math.min(100, wavesCleared * 10 + kills); }

    /**
     * Example: no deaths (100), all secrets (100), within par (100), 4 waves and 30 kills (70)
     * make 370, an S+.
     */
    public int totalScore() { return skillScore() + exploreScore() + speedScore() + bonusScore(); }

    private int gradeIndex() {
        int total = totalScore();
        // Stops at the first threshold the total reaches; the last threshold is 0.
        int i = 0;
        while (total < GRADE_MIN[i]) i++;
        return i;
    }

    public String grade()         { return GRADES[gradeIndex()]; }
    public ChatColor gradeColor() { return GRADE_COLORS[gradeIndex()]; }

    /** Reward scale by grade: 1.0 for D, 0.2 more per grade, up to 2.0 for S+. */
    public double rewardMultiplier() { return (10 - gradeIndex()) / 5.0; }
}
