/*
 * Checks two rules of ScheduledRunnableComponent. Scheduling under a name already in use replaces
 * the earlier task. A fixed-rate task that throws on every run keeps being run until it is
 * cancelled. After the cancel, two one-shot tasks read the failing task's counter at 60 ms and at
 * 160 ms. Equal readings show that no run happened between them.
 */
package com.ixsadex.apollo.component;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import com.ixsadex.apollo.TestService;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ScheduledRunnableComponentTest {

    @Test
    public void aNameHoldsOneTaskAndPeriodicTasksOutliveTheirFailures() throws Exception {
        ScheduledRunnableComponent scheduler = new ScheduledRunnableComponent();
        final AtomicInteger replaced = new AtomicInteger(), once = new AtomicInteger(), failing = new AtomicInteger();
        Runnable first = new Runnable() {
            public void run() { replaced.incrementAndGet(); }
        };
        Runnable second = new Runnable() {
            public void run() { once.incrementAndGet(); }
        };
        // the replaced task is due first: had it been kept, it would have run before the one that replaced it
        scheduler.scheduleOnce("once", first, 200, MILLISECONDS);
        scheduler.scheduleOnce("once", second, 400, MILLISECONDS);
        scheduler.scheduleAtFixedRate("failing", new Runnable() {
            public void run() { failing.incrementAndGet(); throw new IllegalStateException("fails every time"); }
        }, 0, 20, MILLISECONDS);
        TestService.await(new Callable<Boolean>() {
            public Boolean call() {
                // Passes once the replacement has run and the failing task has thrown at least
                // twice, which proves that an exception does not end its schedule.
                return once.get() == 1 && failing.get() >= 2;
            }
        });
        assertEquals(0, replaced.get());

        // A run already under way when cancelTask is called may still add one count, so the first
        // reading waits 60 ms, three of its 20 ms periods, before sampling.
        scheduler.cancelTask("failing", false);
        // runs counted some periods after the cancel and again later, both on the scheduler's own clock
        final AtomicInteger afterCancel = new AtomicInteger(-1), later = new AtomicInteger(-1);
        scheduler.scheduleOnce("afterCancel", new Runnable() {
            public void run() { afterCancel.set(failing.get()); }
        }, 60, MILLISECONDS);
        scheduler.scheduleOnce("later", new Runnable() {
            public void run() { later.set(failing.get()); }
        }, 160, MILLISECONDS);
        TestService.await(new Callable<Boolean>() {
            public Boolean call() {
                return afterCancel.get() >= 0 && later.get() >= 0;
            }
        });
        // Equal values mean the failing task did not run in the 100 ms between the two readings,
        // five of its periods.
        assertEquals(afterCancel.get(), later.get());
        scheduler.shutdown();
    }
}
