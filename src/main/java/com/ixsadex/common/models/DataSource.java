package com.ixsadex.common.models;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A configured source of documents: the connector (plugin alias) and its type that crawl it, the
 * collection its documents go to, and the type-specific properties, which the type's schema
 * validates. Properties may hold credentials.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DataSource {
    private String id;
    private String connector;
    private String type;
    private String collection;
    private Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public DataSource() {
    }

    public DataSource(String id, String connector, String type, String collection, Map<String, Object> properties) {
        this.id = id;
        this.connector = connector;
        this.type = type;
        this.collection = collection;
        setProperties(properties);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /** A null map is kept as an empty one. */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(properties);
    }
}
