/*
 * A plain value of a resource's name, URIs and method list. Two descriptors are equal only when
 * every field matches, including each method in the same order.
 */
package com.ixsadex.apollo.common.models;

import java.util.List;
import java.util.Objects;

/**
 * Describes a REST resource: the payload of its discovery registration and the answer of
 * /introspect.
 */
public class ResourceDescriptor {
    public String name;
    public String uri;
    public String baseApiUri;
    /**
     * Compared with list equality, so the same methods in a different order make two descriptors
     * unequal.
     */
    public List<ResourceMethodDescriptor> methods;

    public ResourceDescriptor() {
    }

    public ResourceDescriptor(String name, String uri, String baseApiUri, List<ResourceMethodDescriptor> methods) {
        this.name = name;
        this.uri = uri;
        this.baseApiUri = baseApiUri;
        this.methods = methods;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceDescriptor)) return false;
        ResourceDescriptor that = (ResourceDescriptor) o;
        return Objects.equals(name, that.name) && Objects.equals(uri, that.uri)
                && Objects.equals(baseApiUri, that.baseApiUri) && Objects.equals(methods, that.methods);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal descriptors always give equal
        // hash codes.
        return Objects.hash(name, uri, baseApiUri, methods);
    }

    @Override
    public String toString() {
        return "ResourceDescriptor{name=" + name + ", uri=" + uri + ", baseApiUri=" + baseApiUri + ", methods=" + methods + "}";
    }
}
