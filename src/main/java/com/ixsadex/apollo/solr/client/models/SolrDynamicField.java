/*
 * Holds the five settings of one Solr dynamic field and flattens them into a name-to-value map for
 * a Schema API request.
 */
package com.ixsadex.apollo.solr.client.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dynamic field of a Solr schema, as the Schema API adds it.
 */
public class SolrDynamicField {
    public String name;
    public String type;
    public boolean indexed;
    public boolean stored;
    public boolean multiValued;

    public SolrDynamicField(String name, String type, boolean indexed, boolean stored, boolean multiValued) {
        this.name = name;
        this.type = type;
        this.indexed = indexed;
        this.stored = stored;
        this.multiValued = multiValued;
    }

    /**
     * The LinkedHashMap keeps this key order; a null name or type becomes a null entry, and the
     * three flags always appear as Booleans.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        map.put("type", type);
        map.put("indexed", indexed);
        map.put("stored", stored);
        map.put("multiValued", multiValued);
        return map;
    }
}
