package com.ixsadex.apollo.common;

import static org.junit.Assert.*;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CloseableRegistryTest {

    @Test
    public void closeAllGetsPastFailuresAndCloseIsTimeBounded() throws Exception {
        final CountDownLatch closed = new CountDownLatch(1);
        CloseableRegistry.register(() -> closed.countDown());
        CloseableRegistry.register(() -> {
            throw new IOException("fails");
        });
        CloseableRegistry.closeAll();
        assertEquals(0, closed.getCount());

        final CountDownLatch never = new CountDownLatch(1);
        long start = System.nanoTime();
        CloseableRegistry.close(() -> {
            try {
                never.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, 100, TimeUnit.MILLISECONDS);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        never.countDown();
    }
}
