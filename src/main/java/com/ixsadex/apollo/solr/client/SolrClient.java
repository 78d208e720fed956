package com.ixsadex.apollo.solr.client;

/**
 * The platform's handle on one search cluster. Not SolrJ's SolrClient.
 */
public interface SolrClient {

    /**
     * The root URI of a live Solr node, without a trailing slash, such as http://host:8983/solr.
     */
    String getBaseUri();

    /**
     * @param anyNode true picks any live node, to spread the load; false always gives the same one
     */
    String getBaseUri(boolean anyNode);
}
