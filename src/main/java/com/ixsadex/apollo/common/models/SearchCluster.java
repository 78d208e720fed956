package com.ixsadex.apollo.common.models;

/**
 * A Solr cluster the platform talks to, reached through its ZooKeeper, with the settings of the
 * buffering clients made for its collections.
 */
public class SearchCluster {
    public String id;
    public String zkConnect;
    public int zkClientTimeout;
    public int zkConnectTimeout;
    public boolean cloud;
    public int bufferFlushInterval;
    public int bufferSize;
    public int concurrency;
    public boolean validateCloud;

    public SearchCluster() {
    }

    public SearchCluster(String id, String zkConnect, int zkClientTimeout, int zkConnectTimeout, boolean cloud,
                         int bufferFlushInterval, int bufferSize, int concurrency, boolean validateCloud) {
        this.id = id;
        this.zkConnect = zkConnect;
        this.zkClientTimeout = zkClientTimeout;
        this.zkConnectTimeout = zkConnectTimeout;
        this.cloud = cloud;
        this.bufferFlushInterval = bufferFlushInterval;
        this.bufferSize = bufferSize;
        this.concurrency = concurrency;
        this.validateCloud = validateCloud;
    }
}
