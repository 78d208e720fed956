package com.ixsadex.apollo.common.models;

import java.util.Map;

/**
 * What a call sends: the URI, the verb (GET when null), query parameters, headers and an entity.
 */
public class CallParams {
    public String uri;
    public CallMethod method;
    public Map<String, String> queryParams;
    public Map<String, Object> headers;
    public Object entity;

    public CallParams() {
    }

    public CallParams(String uri, CallMethod method, Map<String, String> queryParams, Map<String, Object> headers, Object entity) {
        this.uri = uri;
        this.method = method;
        this.queryParams = queryParams;
        this.headers = headers;
        this.entity = entity;
    }

    @Override
    public String toString() {
        return method + " " + uri + " " + queryParams;
    }
}
