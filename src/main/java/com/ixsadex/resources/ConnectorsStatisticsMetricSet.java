/*
 * Lets a Dropwizard MetricRegistry read connector counts. getMetrics builds three gauges that
 * share the one ConnectorManager and ask it for a value only when a gauge is read, so registering
 * the set makes no manager calls.
 */
package com.ixsadex.resources;

import com.codahale.metrics.CachedGauge;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Gauges over the connectors: "connectors.datasources" counts the data sources of all nodes (read
 * from ZooKeeper at most every 30 s), "connectors.plugins" the connectors loaded on this node and
 * "connectors.jobs.running" the jobs running on this node.
 */
public class ConnectorsStatisticsMetricSet implements MetricSet {
    private final ConnectorManager mgr;

    public ConnectorsStatisticsMetricSet(ConnectorManager mgr) {
        this.mgr = mgr;
    }

    @Override
    public Map<String, Metric> getMetrics() {
        Map<String, Metric> metrics = new HashMap<String, Metric>();
        // CachedGauge calls loadValue at most once per 30 seconds and returns the stored count
        // between reloads, so frequent metric polls do not each fetch the full data source list.
        metrics.put(MetricRegistry.name("connectors", "datasources"), new CachedGauge<Integer>(30, TimeUnit.SECONDS) {
            @Override
            protected Integer loadValue() {
                return mgr.getDataSources().size();
            }
        });
        metrics.put(MetricRegistry.name("connectors", "plugins"), new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return mgr.getConnectorTypes().size();
            }
        });
        metrics.put(MetricRegistry.name("connectors", "jobs", "running"), new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                int running = 0;
                // A job counts only when its map's "state" entry equals JobStatus.RUNNING; a job
                // map without that key counts as not running.
                for (Map<String, Object> job : mgr.listJobs(null)) {
                    if (JobStatus.RUNNING.equals(job.get("state"))) {
                        running++;
                    }
                }
                return running;
            }
        });
        return metrics;
    }
}
