// Part of the usage-statistics stand-in: collects the plug-in's charts on the server's scheduler
// and logs them; nothing is sent anywhere.
package com.rallevel.rpg.bstats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Usage statistics: every collection calls each chart and logs one line of chart ids and values. */
public class Metrics {
    /** Ticks before the first collection, and between collections. */
    static final long FIRST = 20L * 60, PERIOD = 20L * 60 * 30;

    private final JavaPlugin plugin;
    private final int serviceId;
    private final List<CustomChart> charts = new ArrayList<>();
    private final BukkitTask task;

    public Metrics(JavaPlugin plugin, int serviceId) {
        this.plugin = plugin;
        this.serviceId = serviceId;
        // Timed in server ticks and only logged, whereas bStats sends the data to its own service.
        this.task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::collect, FIRST, PERIOD);
    }

    public void addCustomChart(CustomChart chart) { charts.add(chart); }

    public void shutdown() { task.cancel(); }

    /** Charts that throw or give nothing are left out of the line. */
    private void collect() {
        StringBuilder line = new StringBuilder("Usage statistics (service " + serviceId + "):");
        for (CustomChart c : charts) {
            Object value;
            try {
                value = c.callable.call();
            } catch (Throwable t) {
                continue;
            }
            if (value == null || value instanceof String && ((String) value).isEmpty()
                    || value instanceof Map && ((Map<?, ?>) value).isEmpty()) continue;
            line.append(' ').append(c.chartId).append('=').append(value instanceof Map ? new TreeMap<>((Map<?, ?>) value) : value);
        }
        plugin.getLogger().info(line.toString());
    }

    /** A chart: an id and the callable that gives its value at each collection. */
    public abstract static class CustomChart {
        final String chartId;
        final Callable<?> callable;

        protected CustomChart(String chartId, Callable<?> callable) {
            this.chartId = chartId;
            this.callable = callable;
        }
    }

    /** Counts per label. */
    public static class AdvancedPie extends CustomChart {
        public AdvancedPie(String chartId, Callable<Map<String, Integer>> callable) { super(chartId, callable); }
    }

    /** One label. */
    public static class SimplePie extends CustomChart {
        public SimplePie(String chartId, Callable<String> callable) { super(chartId, callable); }
    }

    /** One number. */
    public static class SingleLineChart extends CustomChart {
        public SingleLineChart(String chartId, Callable<Integer> callable) { super(chartId, callable); }
    }
}
