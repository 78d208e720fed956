/*
 * Wraps a SolrClient so that document adds are queued in memory and sent to the wrapped client in
 * batches, while every other request goes straight through. A batch is sent when an add brings the
 * count to maxBufferSize, when flush is called, or when a shared scheduled Flusher finds no flush
 * for longer than the interval. A semaphore caps how many flushes run at once. Each queued
 * document keeps its commitWithin and the caller's MDC so that a batch carries them to the flush
 * thread, and a failed batch is put back for the next flush.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Buffering {@link SolrClient} that, when possible, manages its interactions with Solr based on
 * the provided concurrency value (note: it is up to the underlying {@link SolrClient} to manage the actual
 * interactions with Solr).
 * The {@link BufferingSolrServer} can batch up 'adds' and 'updates'  based
 * on maxBufferSize size (i.e when the buffer contains >= maxBufferSize documents)
 * and/or triggered by the call to flush.
 */
public class BufferingSolrServer  extends SolrClient {

    private static final long serialVersionUID = -5916193552596868782L;
    private static final Logger log = LoggerFactory.getLogger(BufferingSolrServer.class);
    protected final SolrClient delegate;
    protected final int maxBufferSize;
    protected final long maxFlushInterval;

    /**
     * The count is kept beside the queue because size() on a ConcurrentLinkedQueue walks every
     * element. It is updated after each queue change, so it can briefly lag behind the queue.
     */
    private final Queue<Doc> buffer;
    private final transient AtomicInteger bufferSize;
    private Meter addMeter;

    /**
     * Written by whichever thread flushes and read by the Flusher on an executor thread, which is
     * why it is volatile.
     */
    private volatile long lastFlush;

    /**
     * Permits equal the concurrency, so with the default of 1 only one flush sends to Solr at a
     * time.
     */
    private final Semaphore semaphore;
    private final ScheduledFuture<?> scheduledFuture;

    /**
     * Static, so all instances share these three daemon threads. Each instance schedules one
     * Flusher here, and shutdown cancels only that task.
     */
    protected static final transient ScheduledExecutorService flushExecutor =
            Executors.newScheduledThreadPool(3, new ThreadFactoryBuilder().setNameFormat("solr-flush-%d").setDaemon(true).build());

    public BufferingSolrServer(SolrClient delegate, int maxBufferSize, long maxFlushIntervalMillis) {
        this(delegate, maxBufferSize, maxFlushIntervalMillis, 1, null);
    }

    public BufferingSolrServer(SolrClient delegate,
                               int maxBufferSize,
                               long maxFlushIntervalMillis,
                               int concurrency,
                               MetricRegistry metricRegistry) {
        this.delegate = delegate;
        this.maxBufferSize = maxBufferSize;
        this.maxFlushInterval = maxFlushIntervalMillis;
        this.buffer = new ConcurrentLinkedQueue<Doc>();
        this.bufferSize  = new AtomicInteger(0);
        this.semaphore = new Semaphore(concurrency);

        // Checks at most every 100 ms: an interval of 5000 is checked every 100 ms, and one of 50
        // every 50 ms. scheduleAtFixedRate rejects a non-positive period, so the interval must be
        // above zero.
        long flushCheckInterval = Math.min(100L, maxFlushIntervalMillis);
        this.scheduledFuture = flushExecutor.scheduleAtFixedRate(new Flusher(),
                flushCheckInterval, flushCheckInterval, TimeUnit.MILLISECONDS);
        if (metricRegistry != null) {
            this.addMeter = metricRegistry.meter(MetricRegistry.name(BufferingSolrServer.class, "add"));
        }
    }

    /**
     * Flushes the content of internal document buffer.
     * @return int - number of flushed docs (can be 0)
     */
    public int flush() {
        // If interrupted while waiting for a permit, it returns 0, leaves the buffer for a later
        // flush and keeps the thread's interrupt status set.
        int flushed = 0;
        try {
            semaphore.acquire();
            try {
                return flushNoLock();
            } finally {
                semaphore.release();
            }
        } catch (InterruptedException e) {
            log.warn("Thread " + Thread.currentThread().getName() +
                    " is interrupted while acquiring semaphore in BufferingSolrServer.flush", e);
            Thread.currentThread().interrupt();
            return flushed;
        }
    }

    /**
     * lastFlush is updated even when the buffer is empty, so the Flusher waits a full interval
     * again. Only the count read at the start is taken, so documents added during the flush wait
     * for the next one.
     */
    private int flushNoLock() {
        lastFlush = System.currentTimeMillis();
        if (buffer.isEmpty()) {
            return 0;
        }

        int size = bufferSize.get();

        List<SolrInputDocument> copy = new ArrayList<SolrInputDocument>(size);
        Doc doc;
        // The batch uses the smallest non-negative commitWithin among its documents; for example,
        // -1, 5000 and 2000 give 2000. It stays -1 when no document set one.
        int commitWithin = -1;
        Map oldMDC = MDC.getCopyOfContextMap(), mdc = new HashMap();
        for (int i = 0; i < size; i++) {
            try {
                doc = buffer.remove();
                copy.add(doc.solrInputDocument);
                if (doc.commitWithin > -1) {
                    if (commitWithin > -1) {
                        commitWithin = Math.min(commitWithin, doc.commitWithin);
                    } else {
                        commitWithin = doc.commitWithin;
                    }
                }
                // MDC maps are merged in queue order, so a later document's value wins for a key
                // they share.
                if (doc.mdc != null) {
                    mdc.putAll(doc.mdc);
                }
            } catch (NoSuchElementException e) {
                break;
            }
            int newSize = bufferSize.decrementAndGet();
            if (newSize <= 0) {
                break;
            }
        }

        // give the flush thread the same context the indexer thread[s] are using
        MDC.setContextMap(mdc);
        // From here the thread carries the merged MDC, which is also what wrap copies into any
        // documents that are put back.
        try {
            if (addMeter != null) {
                addMeter.mark(copy.size());
            }
            if (copy.size() > 0) {
                // On failure the batch is logged and put back for a later flush, and is not
                // counted as flushed.
                delegate.add(copy, commitWithin);
            }
        } catch (Exception e) {
            log.error("Could not index documents!", e);
            // Requeued documents go to the tail of the queue with the batch's commitWithin, and
            // clearing the copy makes the method report 0 flushed.
            buffer.addAll(wrap(copy, commitWithin));
            bufferSize.addAndGet(copy.size());
            copy.clear();
        }
        log.trace("Flushed {} documents", copy.size());
        // Restores the thread's own MDC, or clears it when it had none, so executor threads do not
        // keep the batch's context.
        if (oldMDC == null) {
            MDC.clear();
        } else {
            MDC.setContextMap(oldMDC);
        }
        return copy.size();
    }

    private Collection<Doc> wrap(Collection<SolrInputDocument> docs, int commitWithin) {
        List<Doc> newDocs = new ArrayList<Doc>(docs.size());
        Map mdcContext = MDC.getCopyOfContextMap();
        for (SolrInputDocument doc : docs) {
            newDocs.add(new Doc(doc, mdcContext, commitWithin));
        }
        return newDocs;
    }

    /**
     * Cancels the periodic check, interrupting it if it is running, then does a last flush on the
     * calling thread.
     */
    public void shutdown() {
        scheduledFuture.cancel(true);
        flush();
    }

    public UpdateResponse add(SolrInputDocument doc, int commitWithinMs) throws SolrServerException, IOException {
        return add(Collections.singleton(doc), commitWithinMs);
    }

    public UpdateResponse add(final Collection<SolrInputDocument> docs) throws SolrServerException, IOException {
        return add(docs, -1);
    }

    /**
     * Returns as soon as the documents are queued, so the response holds only the elapsed time,
     * not Solr's result. Reaching maxBufferSize flushes on the caller's thread and waits for a
     * permit; with a limit of 100, the add that brings the count from 99 to 100 sends the batch.
     */
    @Override
    public UpdateResponse add(final Collection<SolrInputDocument> docs, int commitWithinMs)
            throws SolrServerException, IOException {
        final UpdateResponse updateResponse = new UpdateResponse();
        long start = System.currentTimeMillis();
        if (docs == null) {
            updateResponse.setElapsedTime(System.currentTimeMillis() - start);
            return updateResponse;
        }
        buffer.addAll(wrap(docs, commitWithinMs));
        int size = bufferSize.addAndGet(docs.size());
        if (log.isTraceEnabled()) {
            log.trace("Scheduled {} documents to be added", docs.size());
            log.trace("Current buffer size is {}", size);
        }
        if (size >= maxBufferSize) {
            flush();
        }
        updateResponse.setElapsedTime(System.currentTimeMillis() - start);
        return updateResponse;
    }

    /**
     * Requests other than adds bypass the buffer, so a commit or query sent here does not see
     * documents still queued.
     */
    @Override
    public NamedList<Object> request(SolrRequest solrRequest, String collection) throws SolrServerException, IOException {
        return delegate.request(solrRequest, collection);
    }

    /**
     * Exceptions are caught because a periodic task that throws gets no further runs from the
     * ScheduledExecutorService.
     */
    class Flusher implements Runnable {
        @Override
        public void run() {
            if (System.currentTimeMillis() - lastFlush > maxFlushInterval) {
                try {
                    flush();
                } catch (Exception e) {
                    log.warn("Exception flushing the buffer: " + e);
                }
            }
        }
    }

    /**
     * The MDC and commitWithin captured at add time travel with the document to the flush thread.
     */
    private class Doc {
      final SolrInputDocument solrInputDocument; final Map mdc; final int commitWithin;
      private Doc(SolrInputDocument solrInputDocument, Map mdc, int commitWithin) {
          this.solrInputDocument = solrInputDocument; this.mdc = mdc; this.commitWithin = commitWithin;
      }
    }
}
