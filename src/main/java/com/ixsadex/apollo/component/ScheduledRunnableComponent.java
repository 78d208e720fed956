/*
 * Runs named tasks on a two-thread pool, once or at a fixed rate, and keeps the latest future of
 * each name in a map. The public scheduling and cancel methods are synchronized, so storing a new
 * future and cancelling the one it replaces happen as one step. Each task is wrapped so an
 * exception is logged instead of escaping.
 */
package com.ixsadex.apollo.component;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs named tasks on this node, once or periodically. Scheduling a name again replaces its task.
 */
@Singleton
public class ScheduledRunnableComponent {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduledRunnableComponent.class);

    /**
     * Daemon threads do not keep the JVM running.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2,
            new ThreadFactoryBuilder().setNameFormat("scheduled-runnable-%d").setDaemon(true).build());

    /**
     * Finished one-shot futures stay here until their name is scheduled again or cancelled.
     */
    private final ConcurrentMap<String, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();

    public synchronized void scheduleOnce(String name, Runnable task, long delay, TimeUnit unit) {
        replace(name, executor.schedule(guard(name, task), delay, unit));
    }

    /**
     * A run that throws is logged and does not stop the later runs.
     */
    public synchronized void scheduleAtFixedRate(String name, Runnable task, long initialDelay, long period, TimeUnit unit) {
        replace(name, executor.scheduleAtFixedRate(guard(name, task), initialDelay, period, unit));
    }

    public synchronized void cancelTask(String name, boolean mayInterruptIfRunning) {
        ScheduledFuture<?> future = tasks.remove(name);
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
    }

    private void replace(String name, ScheduledFuture<?> future) {
        ScheduledFuture<?> previous = tasks.put(name, future);
        if (previous != null) {
            // false lets a run already in progress finish; only later runs are dropped.
            previous.cancel(false);
        }
    }

    private static Runnable guard(final String name, final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    LOG.warn("Scheduled task '" + name + "' failed", e);
                }
            }
        };
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts running tasks and drops pending ones.
        executor.shutdownNow();
    }
}
