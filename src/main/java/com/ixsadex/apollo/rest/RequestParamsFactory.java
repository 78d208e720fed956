/*
 * An HK2 factory: each provide() call wraps the query parameters of the UriInfo injected for the
 * request being served in a new RequestParams.
 */
package com.ixsadex.apollo.rest;

import javax.inject.Inject;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

/**
 * Gives resources the {@link RequestParams} of the request being served.
 */
public class RequestParamsFactory implements Factory<RequestParams> {
    private final UriInfo uriInfo;

    @Inject
    public RequestParamsFactory(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    @Override
    public RequestParams provide() {
        return new RequestParams(uriInfo.getQueryParameters());
    }

    /**
     * Nothing to release; a RequestParams holds only the parameter map.
     */
    @Override
    public void dispose(RequestParams instance) {
    }
}
