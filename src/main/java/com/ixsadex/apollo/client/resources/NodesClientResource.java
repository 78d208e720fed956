/*
 * JAX-RS client interface for the nodes service, registered under "nodes". It is read-only and
 * reports which nodes are up, keyed by name or by URI, plus a collection of host strings.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("nodes")
@Path("/nodes")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface NodesClientResource extends StatusClientResource {
    @GET
    @Path("up")
    Map<String, Collection<URI>> up() throws RESTError;

    /**
     * Same data as up() but indexed the other way round: keyed by URI, with a collection of
     * strings per URI.
     */
    @GET
    @Path("upByHost")
    Map<URI, Collection<String>> upByHost() throws RESTError;

    @GET
    @Path("hosts")
    Collection<String> hosts() throws RESTError;
}
