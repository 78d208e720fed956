package com.ixsadex.common.models;

import java.util.Set;

/**
 * A Solr filter query that limits a user's searches in the given collections to the documents the
 * user may see.
 */
public class SecurityFilter {
    public Set<String> collections;
    public String username;
    public String filterQuery;

    public SecurityFilter() {
    }

    public SecurityFilter(Set<String> collections, String username, String filterQuery) {
        this.collections = collections;
        this.username = username;
        this.filterQuery = filterQuery;
    }
}
