package com.ixsadex.apollo.common.models;

import com.google.common.base.Optional;

import java.util.Date;
import java.util.Map;

/**
 * A collection known to the platform by its public id, kept on a search cluster under the Solr
 * name in {@link #solrParams}.
 */
public class Collection {

    public enum CollectionType {
        LOGS
    }

    public String id;
    public Date created;
    public String searchClusterId;
    public int commitWithin;
    public CollectionType type;
    public SolrParams solrParams = new SolrParams();
    public Map<String, Feature> features;

    public Collection() {
    }

    /**
     * The Solr name starts out as the id.
     */
    public Collection(String id, Date created, String searchClusterId, int commitWithin, Map<String, Feature> features) {
        this.id = id;
        this.created = created;
        this.searchClusterId = searchClusterId;
        this.commitWithin = commitWithin;
        this.features = features;
        this.solrParams.name = id;
    }

    public Optional<Feature> getFeature(String name) {
        return features == null ? Optional.<Feature>absent() : Optional.fromNullable(features.get(name));
    }

    /**
     * How the collection is made in Solr: its name there, and the shards and replicas it is created with.
     */
    public static class SolrParams {
        public String name;
        public Integer numShards;
        public Integer replicationFactor;
    }
}
