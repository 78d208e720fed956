/*
 * JAX-RS client interface for the history service, registered under "history". It covers three
 * levels: all services at /history, one service at /history/{service}, and one item of a service
 * at /history/{service}/items/{item}. Each level pairs a read with a DELETE that clears it, and
 * the service and item levels add a PUT that appends one HistoryEvent. The status call comes from
 * StatusClientResource.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("history")
@Path("/history")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface HistoryClientResource extends StatusClientResource {
    /**
     * Returns names, not histories; fetch a service's History with getServiceHistory.
     */
    @GET
    List<String> listAllServiceHistory() throws RESTError;

    /**
     * Clears history at the root path for all services at once, not one service.
     */
    @DELETE
    void clearAllServiceHistory() throws RESTError;

    @Path("{service}")
    @GET
    History getServiceHistory(@PathParam("service") String service) throws RESTError;

    @Path("{service}")
    @PUT
    void addServiceHistory(@PathParam("service") String service, HistoryEvent event) throws RESTError;

    @Path("{service}")
    @DELETE
    void clearServiceHistory(@PathParam("service") String service) throws RESTError;

    /**
     * Lists the item names recorded under the service; their histories come from getItemHistory.
     */
    @Path("{service}/items")
    @GET
    List<String> listAllItemsHistory(@PathParam("service") String service) throws RESTError;

    /**
     * Clears every item of the service through the items collection path; clearItemHistory removes
     * just one.
     */
    @Path("{service}/items")
    @DELETE
    void clearAllItemsHistory(@PathParam("service") String service) throws RESTError;

    @Path("{service}/items/{item}")
    @GET
    History getItemHistory(@PathParam("service") String service, @PathParam("item") String item) throws RESTError;

    @Path("{service}/items/{item}")
    @PUT
    void addItemHistory(@PathParam("service") String service, @PathParam("item") String item, HistoryEvent event) throws RESTError;

    @Path("{service}/items/{item}")
    @DELETE
    void clearItemHistory(@PathParam("service") String service, @PathParam("item") String item) throws RESTError;
}
