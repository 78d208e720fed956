package com.ixsadex.apollo.security;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Reads the permissions of the fusion-auth-permissions header: a JSON array of
 * {@link GlobPermission}.
 */
public class GlobPermissionDeserializer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static List<GlobPermission> readFromString(String value) throws IOException {
        return MAPPER.readValue(value, new TypeReference<List<GlobPermission>>() {});
    }
}
