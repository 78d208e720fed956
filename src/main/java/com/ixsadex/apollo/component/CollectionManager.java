package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes collections: the Solr collection on the collection's search cluster first, then the entry
 * in {@link CollectionComponent}.
 */
@Singleton
public class CollectionManager {

    private static final Logger LOG = LoggerFactory.getLogger(CollectionManager.class);

    /**
     * The Solr configset new collections are created with.
     */
    public static final String SOLR_CONFIG_NAME = "com.ixsadex.apollo.solr.configName";

    private final SearchClusterComponent searchClusterComponent;
    private final CollectionComponent collectionComponent;
    private final ConfigurationComponent configurationComponent;

    @Inject
    public CollectionManager(SearchClusterComponent searchClusterComponent, CollectionComponent collectionComponent,
                             ConfigurationComponent configurationComponent) {
        this.searchClusterComponent = searchClusterComponent;
        this.collectionComponent = collectionComponent;
        this.configurationComponent = configurationComponent;
    }

    /**
     * Creates {@code collection.solrParams.name} with its shards and replicas and registers the
     * collection. A CREATE that Solr refuses or reports as failed is thrown, and nothing is registered.
     *
     * @param failIfExists whether a Solr collection of that name already on the cluster is an error;
     *                     when false, it is taken as it is and registered
     */
    public void createCollection(Collection collection, boolean failIfExists) throws RESTError {
        String solrName = collection.solrParams.name;
        try {
            SolrCloudClient client = (SolrCloudClient) searchClusterComponent.getSolrClientForSearchCluster(collection.searchClusterId);
            if (!client.hasCollection(solrName)) {
                client.createCollection(solrName, collection.solrParams.numShards, collection.solrParams.replicationFactor,
                        configurationComponent.getString(SOLR_CONFIG_NAME, "default"));
            } else if (failIfExists) {
                throw new RESTError(Response.Status.CONFLICT, Errors.General,
                        "Solr collection '" + solrName + "' already exists in search cluster '" + collection.searchClusterId + "'");
            } else {
                LOG.info("Solr collection '{}' already exists; registering collection '{}' with it", solrName, collection.id);
            }
            collectionComponent.putCollection(collection);
        } catch (IllegalArgumentException e) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, e);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }
}
