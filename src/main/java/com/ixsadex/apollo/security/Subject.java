package com.ixsadex.apollo.security;

import java.util.List;
import java.util.Map;

/**
 * Who makes a request: the user id, the other fusion-auth* headers, and the permissions granted.
 */
public class Subject {
    private final String userId;
    private final Map<String, String> userData;
    private final List<GlobPermission> permissions;

    public Subject(String userId, Map<String, String> userData, List<GlobPermission> permissions) {
        this.userId = userId;
        this.userData = userData;
        this.permissions = permissions;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, String> getUserData() {
        return userData;
    }

    public List<GlobPermission> getPermissions() {
        return permissions;
    }
}
