/*
 * Exposes the HistoryStore over REST under /history, and every endpoint passes its path parameters
 * and body straight to the matching store call with no logic of its own. There are three levels:
 * all services at the root, one service at {service}, and single items at {service}/items/{item}.
 * GET reads, PUT adds a JSON HistoryEvent, and DELETE clears at the service and item levels, while
 * the root and the items collection support only GET and DELETE. Any RESTError comes from the
 * store unchanged.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.HistoryClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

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
public class HistoryResource extends AbstractResource implements HistoryClientResource {
  private final HistoryStore store;

  @Inject
  public HistoryResource(
      HistoryStore store,
      ServiceInstanceFactory serviceFactory) {
    super(serviceFactory);
    this.store = store;
  }

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Override
  public List<String> listAllServiceHistory() throws RESTError {
    // The list and any failure come straight from the store.
    return store.listAllServiceHistory();
  }

  @DELETE
  @Override
  public void clearAllServiceHistory() throws RESTError {
    // A DELETE on the root clears history for all services in a single store call.
    store.clearAllServiceHistory();
  }

  @Path("{service}")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Override
  public History getServiceHistory(
      @PathParam("service") String service) throws RESTError {
    // The {service} path segment is used as the store key exactly as received.
    return store.getServiceHistory(service);
  }

  @Path("{service}")
  @PUT
  @Consumes({MediaType.APPLICATION_JSON})
  @Override
  public void addServiceHistory(
      @PathParam("service") String service,
      HistoryEvent event) throws RESTError {
    // The JSON body is bound to a HistoryEvent and handed on unchanged.
    store.addServiceHistory(service, event);
  }

  @Path("{service}")
  @DELETE
  @Override
  public void clearServiceHistory(
      @PathParam("service") String service) throws RESTError {
        store.clearServiceHistory(service);
  }

  @Path("{service}/items")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Override
  public List<String> listAllItemsHistory(
      @PathParam("service") String service) throws RESTError {
    // The endpoint names use "Items" while the store methods use "Item"; each maps one to one.
    return store.listAllItemHistory(service);
  }

  @Path("{service}/items")
  @DELETE
  @Override
  public void clearAllItemsHistory(
      @PathParam("service") String service) throws RESTError {
    // This clears every item under the service with one call, without listing the items first.
    store.clearAllItemHistory(service);
  }

  @Path("{service}/items/{item}")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Override
  public History getItemHistory(
      @PathParam("service") String service,
      @PathParam("item") String item) throws RESTError {
    return store.getItemHistory(service, item);
  }

  @Path("{service}/items/{item}")
  @PUT
  @Consumes({MediaType.APPLICATION_JSON})
  @Override
  public void addItemHistory(
      @PathParam("service") String service,
      @PathParam("item") String item,
      HistoryEvent event) throws RESTError {
    // This is the same store call that ConfigurationResource.setProperty makes, using service
    // "configurations" and the property key as item.
    store.addItemHistory(service, item, event);
  }

  @Path("{service}/items/{item}")
  @DELETE
  @Override
  public void clearItemHistory(
      @PathParam("service") String service,
      @PathParam("item") String item) throws RESTError {
    // This removes the history for one item only; the service-level history is a separate call.
    store.clearItemHistory(service, item);
  }
}
