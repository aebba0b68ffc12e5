package com.rallevel.rpg.spawn;

/**
 * Lightweight rolling TPS estimate based on the time between recorded ticks.
 * Each run records a timestamp. Used by the spawn engine to skip spawning when
 * the server is struggling.
 */
public class TpsMonitor implements Runnable {

    private static final int WINDOW = 40; // ~2 seconds of ticks
    private final long[] samples = new long[WINDOW];
    private int index = 0;
    private int filled = 0;

    @Override
    public void run() {
        samples[index] = System.nanoTime();
        index = (index + 1) % WINDOW;
        if (filled < WINDOW) filled++;
    }

    /** Current estimated TPS (capped at 20). Returns 20 until enough samples exist. */
    public double tps() {
        // Until the ring has filled, it reports full speed, so spawning is not blocked right after
        // startup.
        if (filled < WINDOW) return 20.0;
        // Oldest and newest sample bound the window.
        int oldest = index;                       // index wraps to oldest once full
        int newest = (index - 1 + WINDOW) % WINDOW;
        long span = samples[newest] - samples[oldest];
        if (span <= 0) return 20.0;
        double seconds = span / 1_000_000_000.0;
        // 40 timestamps span 39 intervals, so 39 ticks in 1.95 seconds gives 20 TPS.
        double ticks = (WINDOW - 1);
        double tps = ticks / seconds;
        return Math.max(0, Math.min(20, tps));
    }

    /** True if the server is healthy enough to run heavy work. */
    public boolean isHealthy(double minTps) {
        return tps() >= minTps;
    }
}
