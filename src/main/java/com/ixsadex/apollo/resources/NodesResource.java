/*
 * Reports live nodes from the Curator service registry as JSON under /nodes. It gives three views:
 * URIs grouped by service name, service names grouped by host URI, and host names. Each method
 * relays the registry's result unchanged and turns any exception into a 500 RESTError.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.NodesClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ServiceName("nodes")
@Path("/nodes")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NodesResource extends AbstractResource implements NodesClientResource {

  private final CuratorServiceRegistryComponent serviceRegistry;

  @Inject
  public NodesResource(CuratorServiceRegistryComponent serviceRegistry,
                       ServiceInstanceFactory serviceInstanceFactory) {
    super(serviceInstanceFactory);
    this.serviceRegistry = serviceRegistry;
  }

  @Override
  @GET
  @Path("up")
  public Map<String, Collection<URI>> up() throws RESTError {
    Map<String, Collection<URI>> liveNodes;
    try {
      // Any exception from the registry, checked or not, is wrapped with Errors.ZooKeeper.
      liveNodes = serviceRegistry.getServiceURIs();
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, e);
    }

    return liveNodes;
  }

  @Override
  @GET
  @Path("upByHost")
  public Map<URI, Collection<String>> upByHost() throws RESTError  {
    Map<URI, Collection<String>>  hostedServices;
    try {
      // This is the inverse view of up, keyed by host URI with the service names hosted there as
      // values.
      hostedServices = serviceRegistry.getServicesByHost();
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, e);
    }
    return hostedServices;
  }

  @Override
  @GET
  @Path("hosts")
  public Collection<String> hosts() throws RESTError {
    Collection<String> liveServerGroups;
    try {
      liveServerGroups = serviceRegistry.getHosts();
    } catch (Exception e) {
      // Unlike the two methods above, a failure here is tagged Errors.General rather than
      // Errors.ZooKeeper.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }

    return liveServerGroups;
  }
}
