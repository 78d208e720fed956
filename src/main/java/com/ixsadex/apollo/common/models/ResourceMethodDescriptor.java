/*
 * Describes one resource method as public fields, with value equality over all six fields. The
 * nested parameter type also compares by name and type name, so parameter lists compare element by
 * element, in order. toString gives a short "VERB uri (name)" line rather than every field.
 */
package com.ixsadex.apollo.common.models;

import java.util.List;
import java.util.Objects;

/**
 * Describes one method of a REST resource: its URI template, HTTP verb and parameters.
 */
public class ResourceMethodDescriptor {
    public String uri;
    public String name;
    public String verb;
    public List<ParamNameAndClass> pathParams;
    public List<ParamNameAndClass> queryParams;
    /**
     * A Boolean rather than a boolean, so it can be null as well as true or false. equals treats
     * null as different from false.
     */
    public Boolean hasEntity;

    public ResourceMethodDescriptor() {
    }

    public ResourceMethodDescriptor(String uri, String name, String verb, List<ParamNameAndClass> pathParams,
                                    List<ParamNameAndClass> queryParams, Boolean hasEntity) {
        this.uri = uri;
        this.name = name;
        this.verb = verb;
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        this.hasEntity = hasEntity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof is false for null, so equals(null) returns false, and it also accepts
        // instances of subclasses.
        if (!(o instanceof ResourceMethodDescriptor)) return false;
        ResourceMethodDescriptor that = (ResourceMethodDescriptor) o;
        return Objects.equals(uri, that.uri) && Objects.equals(name, that.name) && Objects.equals(verb, that.verb)
                && Objects.equals(pathParams, that.pathParams) && Objects.equals(queryParams, that.queryParams)
                && Objects.equals(hasEntity, that.hasEntity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, name, verb, pathParams, queryParams, hasEntity);
    }

    @Override
    public String toString() {
        // For verb GET, uri "/items/{id}" and name "getItem" this gives "GET /items/{id}
        // (getItem)". The parameters and hasEntity are left out.
        return verb + " " + uri + " (" + name + ")";
    }

    /**
     * A path or query parameter: its name and the simple name of its Java type.
     */
    public static class ParamNameAndClass {
        public String name;
        public String className;

        public ParamNameAndClass() {
        }

        public ParamNameAndClass(String name, String className) {
            this.name = name;
            this.className = className;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ParamNameAndClass)) return false;
            ParamNameAndClass that = (ParamNameAndClass) o;
            return Objects.equals(name, that.name) && Objects.equals(className, that.className);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields equals compares, so equal parameters hash alike, and so do
            // descriptors holding equal parameter lists.
            return Objects.hash(name, className);
        }
    }
}
