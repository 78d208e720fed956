package com.ixsadex.connectors;

import com.google.common.base.Function;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.db.ConnectorDb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrInputDocument;

/**
 * One run of a data source's crawl on this node, as the connector plugin sees it. The job id is the
 * data source id. Documents go straight to the data source's collection in Solr, in batches, each
 * marked with the data source id in DATA_SOURCE_FIELD; the "solr" entry of the
 * pipeline stats counts them.
 */
public class ConnectorJob {
    /** The Solr field that carries the id of the data source a document came from. */
    public static final String DATA_SOURCE_FIELD = "data_source_s";
    static final int BATCH_SIZE = 100;

    private final DataSource ds;
    private final ConnectorDb db;
    private final Function<String, SolrClient> solrClients;
    private final ConcurrentSkipListMap<String, AtomicLong> counters = new ConcurrentSkipListMap<String, AtomicLong>();
    private final List<SolrInputDocument> batch = new ArrayList<SolrInputDocument>();
    private final CountDownLatch ended = new CountDownLatch(1);
    private final long startTime = System.currentTimeMillis();
    private volatile String state = JobStatus.RUNNING;
    private volatile String outcome = JobStatus.FAILED;
    private volatile boolean stopping;
    private volatile boolean aborting;
    private volatile Long endTime;
    private volatile String error;
    private long docsIn;
    private long docsOut;
    private long docsFailed;
    // The thread running the crawl, set only while it runs, so that an abort interrupts nothing else.
    private Thread runner;

    ConnectorJob(DataSource ds, ConnectorDb db, Function<String, SolrClient> solrClients) {
        this.ds = ds;
        this.db = db;
        this.solrClients = solrClients;
    }

    public String getId() {
        return ds.getId();
    }

    public DataSource getDataSource() {
        return ds;
    }

    public ConnectorDb getDb() {
        return db;
    }

    /** True once a stop or abort was requested; the connector should return soon. */
    public boolean isStopping() {
        return stopping;
    }

    public void increment(String counter, long delta) {
        AtomicLong c = counters.get(counter);
        if (c == null) {
            c = new AtomicLong();
            AtomicLong prev = counters.putIfAbsent(counter, c);
            if (prev != null) {
                c = prev;
            }
        }
        c.addAndGet(delta);
    }

    /** Queues a document for the collection; a full batch is sent at once. */
    public synchronized void addDocument(SolrInputDocument doc) throws IOException, SolrServerException {
        doc.setField(DATA_SOURCE_FIELD, ds.getId());
        batch.add(doc);
        docsIn++;
        if (batch.size() >= BATCH_SIZE) {
            flush(false);
        }
    }

    synchronized void flush(boolean commit) throws IOException, SolrServerException {
        if (batch.isEmpty() && !(commit && docsOut > 0)) {
            return;
        }
        SolrClient solr = solrClients.apply(ds.getCollection());
        if (!batch.isEmpty()) {
            List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>(batch);
            batch.clear();
            try {
                solr.add(docs);
                docsOut += docs.size();
            } catch (IOException | SolrServerException | RuntimeException e) {
                docsFailed += docs.size();
                throw e;
            }
        }
        if (commit && docsOut > 0) {
            solr.commit();
        }
    }

    /**
     * Runs the crawl to its end and notes how it ended. The job still reports "running" until
     * end() publishes the outcome, so that whoever awaits the end also sees what the manager
     * recorded in between.
     */
    void run(ConnectorPlugin plugin) {
        synchronized (ended) {
            runner = Thread.currentThread();
        }
        try {
            if (aborting) {
                throw new InterruptedException("Aborted before start");
            }
            plugin.crawl(ds, this);
            flush(true);
            outcome = aborting ? JobStatus.ABORTED : stopping ? JobStatus.STOPPED : JobStatus.FINISHED;
        } catch (Exception e) {
            if (aborting) {
                outcome = JobStatus.ABORTED;
            } else {
                error = String.valueOf(e);
            }
        } finally {
            synchronized (ended) {
                runner = null;
                // Clears an interrupt from an abort, so the pool thread is reused clean.
                Thread.interrupted();
            }
            endTime = System.currentTimeMillis();
        }
    }

    void end() {
        state = outcome;
        ended.countDown();
    }

    boolean isRunning() {
        return ended.getCount() > 0;
    }

    /** Asks the connector to stop; abort also interrupts its thread. */
    void stop(boolean abort) {
        stopping = true;
        if (abort) {
            aborting = true;
            synchronized (ended) {
                if (runner != null) {
                    runner.interrupt();
                }
            }
        }
    }

    /** Waits up to waitMillis for the end; true when the job has ended. */
    boolean awaitEnd(long waitMillis) throws InterruptedException {
        return ended.await(waitMillis, TimeUnit.MILLISECONDS);
    }

    /** The map JobStatus.fromMap reads. */
    Map<String, Object> toMap() {
        return toMap(state);
    }

    /** The map of the ended job, between run() and end(). */
    Map<String, Object> toEndMap() {
        return toMap(outcome);
    }

    private Map<String, Object> toMap(String state) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", ds.getId());
        m.put("connector", ds.getConnector());
        m.put("type", ds.getType());
        m.put("collection", ds.getCollection());
        m.put("state", state);
        m.put("startTime", startTime);
        m.put("endTime", JobStatus.RUNNING.equals(state) ? null : endTime);
        Map<String, Long> c = new LinkedHashMap<String, Long>();
        for (Map.Entry<String, AtomicLong> e : counters.entrySet()) {
            c.put(e.getKey(), e.getValue().get());
        }
        m.put("counters", c);
        m.put("error", error);
        return m;
    }

    synchronized Map<String, Object> getPipelineStats() {
        Map<String, Object> solr = new LinkedHashMap<String, Object>();
        solr.put("in", docsIn);
        solr.put("out", docsOut);
        solr.put("failed", docsFailed);
        solr.put("queued", (long) batch.size());
        Map<String, Object> stats = new LinkedHashMap<String, Object>();
        stats.put("solr", solr);
        return stats;
    }
}
