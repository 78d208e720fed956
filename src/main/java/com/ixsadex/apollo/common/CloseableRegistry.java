package com.ixsadex.apollo.common;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide list of things to close when the application gives up (start-up timeout). Failures
 * while closing are logged, never thrown.
 */
public final class CloseableRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(CloseableRegistry.class);
    private static final List<Closeable> closeables = new ArrayList<>();

    private CloseableRegistry() {
    }

    public static void register(Closeable closeable) {
        synchronized (closeables) {
            closeables.add(closeable);
        }
    }

    /**
     * Closes every registered closeable, the last registered first, and forgets them.
     */
    public static void closeAll() {
        List<Closeable> toClose;
        synchronized (closeables) {
            toClose = new ArrayList<>(closeables);
            closeables.clear();
        }
        for (int i = toClose.size() - 1; i >= 0; i--) {
            closeQuietly(toClose.get(i));
        }
    }

    /**
     * Closes on a separate thread and waits at most the given time for it; a close that takes
     * longer is left running and logged.
     */
    public static void close(final Closeable closeable, long timeout, TimeUnit unit) {
        Thread closer = new Thread(new Runnable() {
            @Override
            public void run() {
                closeQuietly(closeable);
            }
        }, "close-" + closeable.getClass().getSimpleName());
        closer.setDaemon(true);
        closer.start();
        try {
            closer.join(unit.toMillis(timeout));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (closer.isAlive()) {
            LOG.warn("{} did not close within {} {}", closeable, timeout, unit);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            LOG.warn("Error closing " + closeable, e);
        }
    }
}
