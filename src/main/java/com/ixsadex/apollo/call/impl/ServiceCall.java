/*
 * Performs one HTTP request described by a CallParams through a JAX-RS Client and flattens the
 * response into a map of plain values. The target gets the query parameters, and the builder gets
 * the caller's headers plus an internal-origin marker. The verb defaults to GET, and a body is
 * sent as JSON unless a Content-Type header is given. The response is closed after its status,
 * headers, MIME type and body or error are copied out.
 */
package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.rest.StatusHelper;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ServiceCall implements Call {
    private final Client client;
    private final CallParams callParams;

    public ServiceCall(Client client, CallParams params) {
        this.client = client;
        callParams = params;
    }

    @Override
    public Map<String, Object> execute() throws Exception {
        WebTarget resource = client.target(callParams.uri);
        if(callParams.queryParams != null) {
            for (String key : callParams.queryParams.keySet()) {
                // WebTarget is immutable, so each queryParam result must be reassigned; each key
                // yields one parameter carrying its mapped value.
                resource = resource.queryParam(key, new Object[]{callParams.queryParams.get(key)});
            }
        }

        Invocation.Builder builder = resource.request();
        if(callParams.headers != null) {
            for(String key : callParams.headers.keySet()) {
                builder = builder.header(key, callParams.headers.get(key));
            }
        }

        // Added after the caller's headers; the audit listener treats this value as an internal
        // request and may skip auditing it.
        builder = builder.header("fusion-audit-origin", "internal");


        CallMethod method = callParams.method;
        if(method == null) method = CallMethod.GET;
        Response resp;
        if(callParams.entity != null) {
            // without a Content-Type the entity is sent as JSON, the platform's own type
            Object contentType = callParams.headers == null ? null : callParams.headers.get("Content-Type");
            resp = builder.method(method.toString(), Entity.entity(callParams.entity, contentType == null ? MediaType.APPLICATION_JSON : (String) contentType), Response.class);
        } else {
            resp = builder.method(method.toString(), Response.class);
        }

        // outputs have to be canonical strings, so we don't use the underlying
        // data type directly, rather output Maps and Strings
        Map<String, Object> respMap = new HashMap<String,Object>();
        respMap.put("status", resp.getStatus());
        respMap.put("headers", resp.getHeaders());
        // The parsed media type wins and the raw Content-Type header is the fallback; with
        // neither, the mimeType key is left out.
        String mimeType = null;
        if (resp.getMediaType() != null) {
            mimeType = resp.getMediaType().toString();
        } else if (resp.getHeaders().containsKey("Content-Type")) {
            mimeType = resp.getHeaderString("Content-Type");
        }
        if (mimeType != null)
            respMap.put("mimeType", mimeType);

        Response.StatusType respStatus = StatusHelper.fromStatusCode(resp.getStatus());
        try {
            // For example, a 200 with a body is stored as a String under entity, a 404 with a body
            // is parsed into a RESTError under error, a 500 without a body gets the fixed message,
            // and a 204 adds neither key.
            if(resp.hasEntity() && respStatus.getStatusCode() != Response.Status.NO_CONTENT.getStatusCode()) {
                if (respStatus.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                    respMap.put("entity", resp.readEntity(String.class));
                } else
                    respMap.put("error", resp.readEntity(RESTError.class));
            } else if(!respStatus.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                respMap.put("error", "There was an error, but we didn't get a response entity");
            }
        } finally {
            // Closing in finally releases the response even when reading or parsing its entity
            // throws.
            resp.close();
        }
        return respMap;
    }

    /**
     * Does nothing; the Client passed to the constructor is not closed here.
     */
    @Override
    public void close() {

    }
}
