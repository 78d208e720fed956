package com.ixsadex.common.models;

import com.ixsadex.apollo.pipeline.schema.ObjectType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A kind of data source a connector offers: its name, the category it is listed under, a
 * description, and the schema of its properties.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DataSourceType {
    private String name;
    private String category;
    private String description;
    private ObjectType schema;

    public DataSourceType() {
    }

    public DataSourceType(String name, String category, String description, ObjectType schema) {
        this.name = name;
        this.category = category;
        this.description = description;
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public ObjectType getSchema() {
        return schema;
    }
}
