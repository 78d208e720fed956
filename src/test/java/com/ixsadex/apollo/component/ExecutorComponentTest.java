/*
 * Checks that each executor kind from ExecutorComponent limits how many tasks run together, and
 * that closing the component shuts every executor down. mostAtOnce sends sleeping tasks to a pool
 * and records the highest number running at the same moment. A single-thread executor should
 * therefore peak at 1, a fixed pool of 2 at 2, and a cached pool at the full task count of 4.
 */
package com.ixsadex.apollo.component;

import static org.junit.Assert.*;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ExecutorComponentTest {

    @Test
    public void singleFixedAndCachedPoolsRunThatManyTasksAtOnceAndCloseShutsThemDown() throws Exception {
        ExecutorComponent executors = new ExecutorComponent(new MetricRegistry());
        ListeningExecutorService single = executors.getOrCreateSingleThreadExecutor("single", "single-%d");
        // Asking again under the same name must return the same executor instance, not a new one.
        assertSame(single, executors.getOrCreateSingleThreadExecutor("single", "single-%d"));
        ListeningExecutorService fixed = executors.newFixedThreadPool(2, "fixed-%d");
        ListeningExecutorService cached = executors.newCachedThreadPool("cached-%d");
        assertEquals(1, mostAtOnce(single, 4));
        assertEquals(2, mostAtOnce(fixed, 4));
        assertEquals(4, mostAtOnce(cached, 4));
        executors.close();
        assertTrue(single.isShutdown() && fixed.isShutdown() && cached.isShutdown());
    }

    static int mostAtOnce(ListeningExecutorService pool, int tasks) throws Exception {
        final AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < tasks; i++) {
            futures.add(pool.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    int now = running.incrementAndGet();
                    // Keeps a running maximum of concurrent tasks; the 200 ms sleep keeps each
                    // task busy long enough for every task the pool allows to start alongside it.
                    most.accumulateAndGet(now, Math::max);
                    Thread.sleep(200);
                    running.decrementAndGet();
                    return null;
                }
            }));
        }
        // Waiting on every future means the peak is read only after all tasks have finished, and
        // get rethrows any task failure wrapped in an ExecutionException.
        for (Future<?> f : futures) {
            f.get();
        }
        return most.get();
    }
}
