package com.ixsadex.apollo.call.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrResponse;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.ContentStream;

/**
 * A SolrRequest that allows the user to attach an arbitrary payload,
 * given as a collection of {@link ContentStream}s.
 * The response is not parsed in any specific way; only the raw response and the elapsed time are collected.
 */
public class SolrPayloadRequest extends SolrRequest {
    private static final long serialVersionUID = -5783999826139227687L;

    transient Collection<ContentStream> streams = new LinkedList<ContentStream>();
    
    private ModifiableSolrParams params = new ModifiableSolrParams();

    public SolrPayloadRequest() {
        super(METHOD.GET, "");
    }

    @Override
    public SolrParams getParams() {
        return params;
    }

    public void addContentStream(ContentStream stream) {
        streams.add(stream);
    }

    @Override
    public Collection<ContentStream> getContentStreams() throws IOException {
        // SolrJ refuses a GET that carries streams, even none
        return streams.isEmpty() ? null : streams;
    }

    @Override
    protected SolrResponse createResponse(SolrClient server) {
        // process() sends the request and sets the raw response and the elapsed time on this
        return new SolrResponseBase();
    }
}
