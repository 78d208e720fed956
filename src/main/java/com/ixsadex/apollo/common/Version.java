package com.ixsadex.apollo.common;

/**
 * Names services in discovery with the version of the REST API they serve (the "/v1" path), so
 * that clients only reach instances speaking the same API: "configurations" is registered as
 * "configurations-v1".
 */
public class Version {
    private static final String API_VERSION = "v1";

    public static String getServiceNameWithVersion(String serviceName) {
        return serviceName + "-" + API_VERSION;
    }
}
