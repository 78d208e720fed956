package com.ixsadex.apollo.component;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ScheduledRunnableComponentTest {

    @Test
    public void aNameHoldsOneTaskAndPeriodicTasksOutliveTheirFailures() throws Exception {
        ScheduledRunnableComponent scheduler = new ScheduledRunnableComponent();
        final AtomicInteger replaced = new AtomicInteger(), once = new AtomicInteger(), failing = new AtomicInteger();
        scheduler.scheduleOnce("once", new Runnable() {
            public void run() { replaced.incrementAndGet(); }
        }, 200, MILLISECONDS);
        scheduler.scheduleOnce("once", new Runnable() {
            public void run() { once.incrementAndGet(); }
        }, 10, MILLISECONDS);
        scheduler.scheduleAtFixedRate("failing", new Runnable() {
            public void run() { failing.incrementAndGet(); throw new IllegalStateException("fails every time"); }
        }, 0, 20, MILLISECONDS);
        Thread.sleep(400);
        assertEquals(0, replaced.get());
        assertEquals(1, once.get());
        assertTrue(failing.get() > 3);
        scheduler.cancelTask("failing", false);
        Thread.sleep(50);
        int runs = failing.get();
        Thread.sleep(100);
        assertEquals(runs, failing.get());
        scheduler.shutdown();
    }
}
