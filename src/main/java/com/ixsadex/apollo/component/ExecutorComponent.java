/*
 * Creates thread pools for the application and keeps them by name, so they can be found again and
 * all shut down together in close. Every pool is built through ListeningExecutorServiceBuilder,
 * which wraps the work queue and the executor with Dropwizard Metrics instrumentation named after
 * the pool. It then adapts the executor with Guava's listeningDecorator and records it in a map
 * with weak values. Because the values are weak, an executor that nothing else references can drop
 * out of the map. The single-thread variant adds a wrapper that shuts its delegate down when the
 * wrapper is garbage collected. getOrCreateSingleThreadExecutor stores that wrapper under the
 * caller's pool name, using a lock so that only one executor is created per name.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.MapMaker;
import com.google.common.util.concurrent.AbstractListeningExecutorService;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.util.InstrumentedBlockingQueue;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Component that manages executors, providing new executors and keeping references to them for shutting them down at the right time,
 * and for providing global access to them.
 *
 */
@AutoBindSingleton
@Singleton
public class ExecutorComponent implements Closeable {

    static private final Logger log = LoggerFactory.getLogger(ExecutorComponent.class);

    /**
     * Shared default for every builder; it rejects by throwing, not by blocking or running the
     * task on the caller.
     */
    private static RejectedExecutionHandler defaultRejectedExecutionHandler = new AbortPolicy();
    /**
     * Only logs the failure; the throwing worker thread still ends, and the pool starts a
     * replacement as needed.
     */
    private static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            log.error("Uncaught exception in " + t.getName() + ", terminating thread: ", e);
        }
    };
    final MetricRegistry metricRegistry;
    /**
     * Serializes only the create path; reads of the concurrent map happen without it.
     */
    Lock createLock = new ReentrantLock();
    /**
     * Weak values: once no caller holds an executor, its entry can be cleared. A later lookup by
     * the same name then creates a new executor.
     */
    ConcurrentMap<String, ListeningExecutorService> executors = new MapMaker().weakValues().makeMap();

    @Inject
    public ExecutorComponent(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    /**
     * Get a general use single threaded executor (ListeningExecutorService). If it already exists keyed off threadPoolName, then
     * return it. If not, then create it with the specified threadNameFormat.
     *
     * @param threadPoolName The name of the thread pool for this task.
     * @param threadNameFormat The pattern give to threadNames.
     *
     * @return A ListeningExecutorService.
     */
    public ListeningExecutorService getOrCreateSingleThreadExecutor(String threadPoolName, String threadNameFormat) {
        // Double-checked lookup. The first read avoids the lock when the pool exists, and the
        // second read under the lock stops two racing callers from each creating one.
        ListeningExecutorService e = executors.get(threadPoolName);
        if (e == null) {
            createLock.lock();
            try {
                e = executors.get(threadPoolName);
                if (e == null) {
                    e = newSingleThreadExecutor(threadNameFormat);
                    // The executor built inside newSingleThreadExecutor is also registered on its
                    // own, under the name derived from threadNameFormat. This line adds the
                    // finalizable wrapper under the caller's threadPoolName.
                    executors.put(threadPoolName, e);
                }
            } finally {
                createLock.unlock();
            }
        }
        return e;
    }

    /**
     * Create a new single thread executor that handles its own garbage collection. Meaning, if this thread object
     * is gc'd, its executorService will be shutdown. This also creates a fresh task queue each time.
     */
    public ListeningExecutorService newSingleThreadExecutor(String threadNameFormat) {
        // A core and maximum of 1 with an unbounded LinkedBlockingQueue means one worker runs
        // tasks one at a time in submission order, and extra tasks wait in the queue.
        return new FinalizableDelegatedExecutorService(newBuilder()
                .setCorePoolSize(1)
                .setMaximumPoolSize(1)
                .setThreadNameFormat(threadNameFormat)
                .setWorkQueue(new LinkedBlockingQueue<Runnable>())
                .setKeepAliveTime(0, TimeUnit.MILLISECONDS)
                .build());
    }

    private ThreadFactory createThreadFactory(String threadNameFormat) {
        // Daemon threads do not keep the JVM running once the non-daemon threads have finished.
        return new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat(threadNameFormat)
                .setUncaughtExceptionHandler(defaultUncaughtExceptionHandler)
                .build();
    }

    /**
     * With an unbounded deque the pool never grows past nThreads, because extra tasks queue rather
     * than start new threads.
     */
    public ListeningExecutorService newFixedThreadPool(int nThreads, String threadNameFormat) {
        return newBuilder()
                .setCorePoolSize(nThreads)
                .setMaximumPoolSize(nThreads)
                .setKeepAliveTime(0, TimeUnit.MILLISECONDS)
                .setWorkQueue(new LinkedBlockingDeque<Runnable>())
                .setThreadNameFormat(threadNameFormat)
                .build();
    }

    public ListeningExecutorService newCachedThreadPool(String threadNameFormat) {
        // A SynchronousQueue holds no tasks, so each submission needs an idle thread or a new one.
        // Threads are added up to 15000, after which AbortPolicy throws. Idle threads exit after
        // 60 seconds, so an idle pool shrinks to zero.
        return newBuilder()
                .setCorePoolSize(0)
                .setMaximumPoolSize(15000)
                .setThreadNameFormat(threadNameFormat)
                .setKeepAliveTime(60, TimeUnit.SECONDS)
                .setWorkQueue(new SynchronousQueue<Runnable>())
                .build();
    }

    public ListeningExecutorServiceBuilder newBuilder() {
        return new ListeningExecutorServiceBuilder();
    }

    /**
     * Wraps the queue so that its metrics are reported to the metric registry under the given name.
     */
    private <T> BlockingQueue<T> instrumentQueue(String name, BlockingQueue<T> queue) {
        return new InstrumentedBlockingQueue<T>(metricRegistry, name, queue);
    }

    private ListeningExecutorService registerThreadPool(String name, ListeningExecutorService listeningExecutorService) {
        // On a duplicate name the first executor stays in the map. The new one is still returned,
        // but close will not reach it.
        ListeningExecutorService prevValue = executors.putIfAbsent(name, listeningExecutorService);
        if (prevValue != null) {
            log.warn("More than one thread pools registered with name '" + name + "'; we won't be able to properly shut down all of them!");
        }
        return listeningExecutorService;
    }

    @Override
    public void close() throws IOException {
        // Entries whose weak values have already been collected no longer appear. shutdownNow
        // interrupts running tasks and drops queued ones, and a failure on one pool does not stop
        // the rest.
        for (Map.Entry<String, ListeningExecutorService> entry : executors.entrySet()) {
            ExecutorService service = entry.getValue();
            if (service != null) {
                try {
                    service.shutdownNow();
                } catch (Exception e) {
                    log.error("Error shutting down thread pool '" + entry.getKey() + "'. Attempting to continue: ", e);
                }
            }
        }
    }

    /**
     * Adapts a plain ExecutorService to Guava's listening interface. The submit and invokeAll
     * paths from AbstractListeningExecutorService funnel into execute on the delegate.
     */
    private static class FinalizableDelegatedExecutorService extends AbstractListeningExecutorService {
        private final ExecutorService delegate;

        FinalizableDelegatedExecutorService(ExecutorService executor) {
            delegate = executor;
        }

        @Override
        protected void finalize() {
            // Runs when the garbage collector finalizes the wrapper. The orderly shutdown lets
            // queued tasks finish, so an abandoned single-thread executor does not leave its
            // thread behind.
            delegate.shutdown();
        }

        public void shutdown() {
            delegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return delegate.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return delegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.awaitTermination(timeout, unit);
        }

        public void execute(Runnable command) {
            delegate.execute(command);
        }
    }

    public class ListeningExecutorServiceBuilder {
        /**
         * -1 means unset. With core left at -1, ThreadPoolExecutor rejects the negative size and
         * build fails.
         */
        private int corePoolSize = -1;
        private int maximumPoolSize = -1;
        private long keepAliveTime = 60;
        private TimeUnit unit = TimeUnit.SECONDS;
        /**
         * Required: build throws when this is missing.
         */
        private BlockingQueue<Runnable> workQueue;
        private RejectedExecutionHandler handler = defaultRejectedExecutionHandler;
        private String threadNameFormat;
        private boolean coreThreadTimeout = false;
        private String threadPoolName;

        public ListeningExecutorServiceBuilder setCorePoolSize(int corePoolSize) {
            this.corePoolSize = corePoolSize;
            return this;
        }

        public ListeningExecutorServiceBuilder setMaximumPoolSize(int maximumPoolSize) {
            this.maximumPoolSize = maximumPoolSize;
            return this;
        }

        public ListeningExecutorServiceBuilder setKeepAliveTime(long keepAliveTime, TimeUnit unit) {
            this.keepAliveTime = keepAliveTime;
            this.unit = unit;
            return this;
        }

        public ListeningExecutorServiceBuilder allowCoreThreadTimeOut(boolean timeout) {
            this.coreThreadTimeout = timeout;
            return this;
        }

        public ListeningExecutorServiceBuilder setWorkQueue(BlockingQueue<Runnable> workQueue) {
            this.workQueue = workQueue;
            return this;
        }

        public ListeningExecutorServiceBuilder setThreadNameFormat(String threadNameFormat) {
            this.threadNameFormat = threadNameFormat;
            return this;
        }

        public ListeningExecutorServiceBuilder setThreadPoolName(String threadPoolName) {
            this.threadPoolName = threadPoolName;
            return this;
        }

        public ListeningExecutorServiceBuilder setHandler(RejectedExecutionHandler handler) {
            this.handler = handler;
            return this;
        }

        public ListeningExecutorService build() {

            if (threadNameFormat == null) {
                throw new IllegalArgumentException("Must supply a threadNameFormat");
            }
            if (workQueue == null) {
                throw new NullPointerException("Must supply a workQueue");
            }
            // A maximum below the core is raised to the core, so setting only the core works. For
            // example, core 4 with max -1 gives a pool of 4.
            int max = maximumPoolSize;
            if (maximumPoolSize < corePoolSize) {
                max = corePoolSize;
            }
            String name = getThreadPoolName();
            // The queue and the executor metrics share this name, so two pools with the same name
            // also share metric names.
            BlockingQueue<Runnable> queue = instrumentQueue(name, workQueue);
            ThreadPoolExecutor tpe = new ThreadPoolExecutor(corePoolSize, max, keepAliveTime, unit, queue, createThreadFactory(threadNameFormat), handler);
            tpe.allowCoreThreadTimeOut(coreThreadTimeout);
            // Registration keys on the derived name, not on any name given to
            // getOrCreateSingleThreadExecutor.
            return ExecutorComponent.this.registerThreadPool(name, MoreExecutors.listeningDecorator(new InstrumentedExecutorService(tpe, metricRegistry, name)));
        }

        protected String getThreadPoolName() {
            // An explicit name wins. Otherwise "%d" and one hyphen right before it are removed
            // from the format, so "io-%d-worker" becomes "io-worker" and "pool-%d" becomes "pool".
            if (threadPoolName != null && !threadPoolName.isEmpty()) {
                return threadPoolName;
            }
            if (threadNameFormat != null) {
                return threadNameFormat.replaceAll("-?%d", "");
            }
            return "unknown";
        }
    }

    /**
     * A handler for rejected tasks that throws a
     * {@link java.util.concurrent.RejectedExecutionException}.
     */
    public static class AbortPolicy implements RejectedExecutionHandler {
        /**
         * Creates an <tt>AbortPolicy</tt>.
         */
        public AbortPolicy() {
        }

        /**
         * Always throws RejectedExecutionException.
         *
         * @param r the runnable task requested to be executed
         * @param e the executor attempting to execute this task
         * @throws java.util.concurrent.RejectedExecutionException always.
         */
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            // The message includes the task's and the executor's toString, so the log names the
            // pool that overflowed.
            throw new RejectedExecutionException("Task " + r.toString() +
                    " rejected from " +
                    e.toString() +
                    ": we have exceeded the maximum number of threads " +
                    "and the queue is full." +
                    " This means there is a critical backup elsewhere in the system and we have failed to cope with it.");
        }
    }
}
