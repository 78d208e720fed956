/*
 * Wraps one SolrJ CloudSolrClient for a search cluster and answers questions about its nodes,
 * collections and schemas through it. Every cluster-state read goes through zkStateReader(), which
 * connects first. The first such call therefore opens the ZooKeeper session and throws if
 * ZooKeeper cannot be reached within the connect timeout. The inner SolrLiveNodesCache and
 * SchemaAPI are non-static classes that use the outer client. Collection admin calls pass Solr's
 * answer to check(), which turns a "failure" entry into an exception.
 */
package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.client.solrj.response.schema.SchemaResponse;
import org.apache.solr.common.cloud.ZkStateReader;

/**
 * A SolrCloud search cluster, reached through its ZooKeeper. One SolrJ client (one ZooKeeper
 * session) serves every collection of the cluster.
 */
public class SolrCloudClient implements SolrClient, Closeable {

    private final SearchCluster searchCluster;
    private final CloudSolrClient cloudSolrClient;
    private final SolrLiveNodesCache liveNodesCache = new SolrLiveNodesCache();
    private final SchemaAPI schemaAPI = new SchemaAPI();

    public SolrCloudClient(SearchCluster searchCluster) {
        this.searchCluster = searchCluster;
        // The client is built here but not connected, and the timeouts are set before anything
        // calls connect().
        this.cloudSolrClient = new CloudSolrClient(searchCluster.zkConnect);
        cloudSolrClient.setZkClientTimeout(searchCluster.zkClientTimeout);
        cloudSolrClient.setZkConnectTimeout(searchCluster.zkConnectTimeout);
    }

    public SearchCluster getSearchCluster() {
        return searchCluster;
    }

    public CloudSolrClient getCloudSolrClient() {
        return cloudSolrClient;
    }

    /**
     * Connects to the cluster's ZooKeeper if not yet connected; throws if it cannot within the connect timeout.
     */
    public void connect() {
        cloudSolrClient.connect();
    }

    private ZkStateReader zkStateReader() {
        connect();
        return cloudSolrClient.getZkStateReader();
    }

    @Override
    public String getBaseUri() {
        return getBaseUri(false);
    }

    @Override
    public String getBaseUri(boolean anyNode) {
        // The live nodes are copied into a list of its own because sorting needs a mutable list.
        List<String> nodes = new ArrayList<>(liveNodesCache.getLiveNodes());
        if (nodes.isEmpty()) {
            throw new IllegalStateException("No live Solr node in search cluster '" + searchCluster.id + "'");
        }
        // Sorting makes anyNode=false stable. With live nodes b:8983_solr and a:8983_solr it
        // always picks a:8983_solr while the live set is unchanged.
        Collections.sort(nodes);
        // nextInt(size) stays in [0, size); the empty check above keeps this valid, since
        // nextInt(0) would throw.
        String node = anyNode ? nodes.get(ThreadLocalRandom.current().nextInt(nodes.size())) : nodes.get(0);
        return zkStateReader().getBaseUrlForNodeName(node);
    }

    public SolrLiveNodesCache getSolrLiveNodesCache() {
        return liveNodesCache;
    }

    public SchemaAPI getSchemaAPI() {
        return schemaAPI;
    }

    public boolean hasCollection(String collection) {
        return zkStateReader().getClusterState().hasCollection(collection);
    }

    /**
     * A CREATE that Solr answers with a "failure" entry (status 0 in Solr 5.5) throws, as does one it refuses.
     */
    public void createCollection(String collection, Integer numShards, Integer replicationFactor, String configName)
            throws SolrServerException, IOException {
        CollectionAdminRequest.Create create = new CollectionAdminRequest.Create();
        create.setCollectionName(collection);
        create.setNumShards(numShards).setReplicationFactor(replicationFactor).setConfigName(configName);
        // process throws when Solr refuses the request, and check covers the case where Solr
        // answers but reports a failure.
        check("CREATE", collection, create.process(cloudSolrClient));
    }

    public void reloadCollection(String collection) throws SolrServerException, IOException {
        CollectionAdminRequest.Reload reload = new CollectionAdminRequest.Reload();
        reload.setCollectionName(collection);
        check("RELOAD", collection, reload.process(cloudSolrClient));
    }

    private static void check(String action, String collection, CollectionAdminResponse response) throws SolrServerException {
        // Only the presence of a "failure" entry decides, not the response status.
        Object failure = response.getResponse().get("failure");
        if (failure != null) {
            throw new SolrServerException(action + " of collection '" + collection + "' failed: " + failure);
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the one ZooKeeper session that every collection and both inner classes rely on.
        cloudSolrClient.close();
    }

    /**
     * The cluster's live nodes as ZooKeeper reports them; the reader watches them, so a call costs no round trip.
     */
    public class SolrLiveNodesCache {
        public Set<String> getLiveNodes() {
            // Returns the cluster state's own set rather than a copy; getBaseUri copies it before
            // sorting.
            return zkStateReader().getClusterState().getLiveNodes();
        }
    }

    /**
     * The Schema API of the cluster's collections (the schema must be managed and mutable to add to it).
     */
    public class SchemaAPI {
        /**
         * The collection's dynamic fields by name, each as the map of its attributes.
         */
        public Map<String, Map<String, Object>> getDynamicFieldsAsMap(String collection) throws SolrServerException, IOException {
            SchemaResponse.DynamicFieldsResponse response = new SchemaRequest.DynamicFields().process(cloudSolrClient, collection);
            Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
            for (Map<String, Object> field : response.getDynamicFields()) {
                // Fields are keyed by their name pattern, for example *_s. The LinkedHashMap keeps
                // Solr's order, and a repeated name keeps the later definition.
                fields.put((String) field.get("name"), field);
            }
            return fields;
        }

        public void addDynamicField(String collection, SolrDynamicField field) throws SolrServerException, IOException {
            SchemaResponse.UpdateResponse response = new SchemaRequest.AddDynamicField(field.toMap()).process(cloudSolrClient, collection);
            // Rejected additions come back in an "errors" entry of an answered response, so the
            // entry is checked here and a rejection becomes an exception.
            Object errors = response.getResponse().get("errors");
            if (errors != null) {
                throw new SolrServerException("Could not add dynamic field '" + field.name + "' to collection '" + collection + "': " + errors);
            }
        }
    }
}
