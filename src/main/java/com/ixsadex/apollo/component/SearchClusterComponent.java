package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.startup.events.ReadyEvent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PreDestroy;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solr access for the platform: one client per search cluster (as defined in
 * {@link SearchClusterStore}), and per collection a SolrJ client bound to it and one
 * {@link BufferingSolrServer}.
 * <p/>
 * A collection id that is not registered in {@link CollectionComponent} is taken as a Solr
 * collection of that name on the "default" search cluster.
 */
@AutoBindSingleton
@Singleton
public class SearchClusterComponent {

    private static final Logger LOG = LoggerFactory.getLogger(SearchClusterComponent.class);

    public static final String DEFAULT_SEARCH_CLUSTER = "default";

    private final SearchClusterStore searchClusterStore;
    private final CollectionComponent collectionComponent;
    private final ConfigurationComponent configurationComponent;
    private final MetricRegistry metricRegistry;
    private final EventBus eventBus;

    private final ConcurrentMap<String, SolrCloudClient> clients = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, BufferingSolrServer> buffers = new ConcurrentHashMap<>();

    @Inject
    public SearchClusterComponent(SearchClusterStore searchClusterStore, CollectionComponent collectionComponent,
                                  ConfigurationComponent configurationComponent, MetricRegistry metricRegistry,
                                  EventBus eventBus) {
        this.searchClusterStore = searchClusterStore;
        this.collectionComponent = collectionComponent;
        this.configurationComponent = configurationComponent;
        this.metricRegistry = metricRegistry;
        this.eventBus = eventBus;
    }

    /**
     * Stores the configured default search cluster when the store has none, connects its client,
     * and then announces {@link DefaultSolrClient} as ready.
     */
    @WhenReady
    public void init(SearchClusterStore store) {
        if (!store.getItem(DEFAULT_SEARCH_CLUSTER).isPresent()) {
            SearchCluster cluster = configurationComponent.getDefaultSearchCluster();
            if (cluster.zkConnect == null || cluster.zkConnect.isEmpty()) {
                // not stored, so that setting the key later still takes effect
                throw new IllegalStateException("No default search cluster: " + ConfigurationComponent.SOLR_ZK_CONNECT + " is not set");
            }
            try {
                store.putItem(DEFAULT_SEARCH_CLUSTER, cluster, -1, true);
            } catch (ItemStoreException.ItemAlreadyExistsException e) {
                LOG.debug("Default search cluster stored by another node meanwhile");
            }
        }
        SolrCloudClient client = getCloudClient(DEFAULT_SEARCH_CLUSTER);
        client.connect();
        LOG.info("Connected to the default search cluster at {}", client.getSearchCluster().zkConnect);
        eventBus.post(new ReadyEvent(new DefaultSolrClient(client)));
    }

    /**
     * @throws IllegalArgumentException when no search cluster has this id
     */
    public SolrClient getSolrClientForSearchCluster(String searchClusterId) {
        return getCloudClient(searchClusterId);
    }

    public SolrClient getSolrClientForCollection(String collectionId) {
        return getCloudClient(getCollection(collectionId).searchClusterId);
    }

    /**
     * A SolrJ client whose requests go to the collection's Solr collection.
     */
    public org.apache.solr.client.solrj.SolrClient getSolrServer(String collection) {
        Collection c = getCollection(collection);
        return new CollectionBoundSolrClient(getCloudClient(c.searchClusterId).getCloudSolrClient(), c.solrParams.name);
    }

    /**
     * The one buffering client of the collection, made on first use with its search cluster's buffer settings.
     */
    public BufferingSolrServer getBufferingSolrServer(String collection) {
        BufferingSolrServer buffer = buffers.get(collection);
        if (buffer == null) {
            synchronized (buffers) {
                buffer = buffers.get(collection);
                if (buffer == null) {
                    Collection c = getCollection(collection);
                    SolrCloudClient client = getCloudClient(c.searchClusterId);
                    SearchCluster cluster = client.getSearchCluster();
                    buffer = new BufferingSolrServer(new CollectionBoundSolrClient(client.getCloudSolrClient(), c.solrParams.name),
                            cluster.bufferSize, cluster.bufferFlushInterval, cluster.concurrency, metricRegistry);
                    buffers.put(collection, buffer);
                }
            }
        }
        return buffer;
    }

    /**
     * The collection's commitWithin, or the configured one for a collection not registered.
     */
    public int getCommitWithin(String collection) {
        return getCollection(collection).commitWithin;
    }

    public void flushBuffers() {
        for (BufferingSolrServer buffer : buffers.values()) {
            buffer.flush();
        }
    }

    /**
     * Sends what the buffers still hold, then closes the clients.
     */
    @PreDestroy
    public void shutdown() {
        for (BufferingSolrServer buffer : buffers.values()) {
            buffer.shutdown();
        }
        buffers.clear();
        for (SolrCloudClient client : clients.values()) {
            try {
                client.close();
            } catch (IOException e) {
                LOG.warn("Could not close the client of search cluster '" + client.getSearchCluster().id + "'", e);
            }
        }
        clients.clear();
    }

    private SolrCloudClient getCloudClient(String searchClusterId) {
        SolrCloudClient client = clients.get(searchClusterId);
        if (client == null) {
            synchronized (clients) {
                client = clients.get(searchClusterId);
                if (client == null) {
                    ItemReadStore.ItemAndVersion<SearchCluster> cluster = searchClusterStore.getItem(searchClusterId);
                    if (!cluster.isPresent()) {
                        throw new IllegalArgumentException("Unknown search cluster '" + searchClusterId + "'");
                    }
                    client = newClient(cluster.get());
                    clients.put(searchClusterId, client);
                }
            }
        }
        return client;
    }

    /**
     * validateCloud connects at once and requires a live Solr node.
     */
    private static SolrCloudClient newClient(SearchCluster cluster) {
        if (!cluster.cloud) {
            throw new IllegalStateException("Search cluster '" + cluster.id + "' is not a SolrCloud cluster; only SolrCloud is supported");
        }
        SolrCloudClient client = new SolrCloudClient(cluster);
        if (cluster.validateCloud) {
            try {
                if (client.getSolrLiveNodesCache().getLiveNodes().isEmpty()) {
                    throw new IllegalStateException("Search cluster '" + cluster.id + "' has no live Solr node");
                }
            } catch (RuntimeException e) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
        }
        return client;
    }

    private Collection getCollection(String collectionId) {
        Optional<Collection> c;
        try {
            c = collectionComponent.getCollection(collectionId);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return c.isPresent() ? c.get() : new Collection(collectionId, null, DEFAULT_SEARCH_CLUSTER, configurationComponent.solrCommitWithin, null);
    }

    /**
     * Ready once the default search cluster's client has connected; holds that client.
     */
    public static class DefaultSolrClient {
        private final SolrCloudClient client;

        public DefaultSolrClient(SolrCloudClient client) {
            this.client = client;
        }

        public SolrCloudClient get() {
            return client;
        }
    }

    /**
     * Sends each request that names no collection to one collection; closing it leaves the shared
     * cluster client open.
     */
    static class CollectionBoundSolrClient extends org.apache.solr.client.solrj.SolrClient {
        private static final long serialVersionUID = 1L;
        private final org.apache.solr.client.solrj.SolrClient delegate;
        private final String collection;

        CollectionBoundSolrClient(org.apache.solr.client.solrj.SolrClient delegate, String collection) {
            this.delegate = delegate;
            this.collection = collection;
        }

        @Override
        public NamedList<Object> request(SolrRequest request, String collection) throws SolrServerException, IOException {
            return delegate.request(request, collection != null ? collection : this.collection);
        }

        @Override
        public void shutdown() {
        }
    }
}
