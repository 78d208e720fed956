package com.ixsadex.apollo.rest;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The query parameters of the current request, injectable into resources.
 */
public class RequestParams {
    private final MultivaluedMap<String, String> queryParams;

    public RequestParams(MultivaluedMap<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    public MultivaluedMap<String, String> getQueryParams() {
        return queryParams;
    }
}
