package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.rest.ServiceStatus;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The status call every resource serves (AbstractResource), shared by the client interfaces so
 * that a collectAll status call reaches the other nodes.
 */
public interface StatusClientResource {
    @GET
    @Path("status")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    ServiceStatus.ServiceStatusSet getStatus();
}
