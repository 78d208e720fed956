/*
 * Tracks the JVM's memory use over time. The constructor fetches the two named histograms from the
 * registry and keeps the sampling period. start() then launches one daemon thread that feeds both
 * histograms from the MemoryMXBean at that fixed rate. Nothing is sampled before start() is
 * called.
 */
package com.ixsadex.apollo.service.metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;

import java.lang.management.MemoryMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Samples the heap and non-heap memory in use once per period into the histograms
 * "mem.heap.used.histogram" and "mem.non-heap.used.histogram" (bytes), on a daemon thread.
 */
public class JVMMeterHistograms {
    private final MemoryMXBean memoryMXBean;
    private final long period;
    private final TimeUnit unit;
    private final Histogram heapUsed;
    private final Histogram nonHeapUsed;

    public JVMMeterHistograms(MetricRegistry metricRegistry, MemoryMXBean memoryMXBean, long period, TimeUnit unit) {
        this.memoryMXBean = memoryMXBean;
        this.period = period;
        this.unit = unit;
        // MetricRegistry.histogram returns the existing histogram of that name or registers a new
        // one, so two instances sharing a registry feed the same histograms.
        this.heapUsed = metricRegistry.histogram("mem.heap.used.histogram");
        this.nonHeapUsed = metricRegistry.histogram("mem.non-heap.used.histogram");
    }

    public void start() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "jvm-meter-histograms");
                // The thread is a daemon so that sampling does not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            }
        });
        // An initial delay of 0 samples at once and then every period. For example, period 10 with
        // SECONDS samples at 0s, 10s and 20s. If a run throws, the executor cancels all later
        // runs.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Heap and non-heap are read in two calls, so the two values of one tick are not
                // one atomic snapshot.
                heapUsed.update(memoryMXBean.getHeapMemoryUsage().getUsed());
                nonHeapUsed.update(memoryMXBean.getNonHeapMemoryUsage().getUsed());
            }
        }, 0, period, unit);
    }
}
