/*
 * JAX-RS client interface for the configuration service, registered under "configurations", with
 * JSON in and out. It reads one property by key, searches properties by pattern or prefix, and
 * writes one property by key. It extends StatusClientResource, so it also carries the shared
 * status call.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("configurations")
@Path("/configurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ConfigurationClientResource extends StatusClientResource {
    @GET
    @Path("{key}")
    String getProperty(@PathParam("key") String key) throws RESTError;

    /**
     * Both filters are optional query parameters. Because verbose is a primitive boolean, a
     * request without it reaches the server as false.
     */
    @GET
    Map<String, Object> find(@QueryParam("pattern") String pattern,
                             @QueryParam("prefix") String prefix,
                             @QueryParam("verbose") boolean verbose) throws RESTError;

    @PUT
    @Path("{key}")
    void setProperty(@PathParam("key") String key, String value) throws RESTError;

    /**
     * Unlike the PUT above, this POST also accepts a text/plain body, so the value can be sent as
     * raw text instead of a JSON string.
     */
    @POST
    @Path("{key}")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    void createProperty(@PathParam("key") String key, String value) throws RESTError;
}
