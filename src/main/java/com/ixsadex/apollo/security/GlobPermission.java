package com.ixsadex.apollo.security;

import java.util.List;

/**
 * Allows the HTTP methods listed (all when empty or "*") on the paths the glob matches: "*" stands
 * for any text within one path segment, "**" for any text across segments, "?" for one character.
 * JSON: {"path":"/v1/configurations/**","methods":["GET"]}.
 */
public class GlobPermission {
    private String path;
    private List<String> methods;

    public GlobPermission() {
    }

    public GlobPermission(String path, List<String> methods) {
        this.path = path;
        this.methods = methods;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<String> getMethods() {
        return methods;
    }

    public void setMethods(List<String> methods) {
        this.methods = methods;
    }
}
