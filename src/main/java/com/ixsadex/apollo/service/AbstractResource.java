package com.ixsadex.apollo.service;

import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.util.AOPUtils;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Base for REST resources that serve a "status" endpoint. Subclasses change the reported state
 * through hasStarted and add fields through addAdditionalProperties.
 */
public abstract class AbstractResource {
  private final ServiceInstanceFactory serviceFactory;

  public AbstractResource(ServiceInstanceFactory serviceFactory) {
    this.serviceFactory = serviceFactory;
  }

  /**
   * Class used to look up this resource's URI in the service factory. It is resolved through
   * AOPUtils rather than taken from getClass().
   */
  protected Class<?> getClazz() {
    return AOPUtils.resolveActualClass(this);
  }

  @GET
  @Path("status")
  @Stateful(collectAll = true)
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public ServiceStatus.ServiceStatusSet getStatus() {
    // The set always holds exactly one status, the one for this resource.
    final ServiceStatus.ServiceStatusSet set = new ServiceStatus.ServiceStatusSet();
    final ServiceStatus status = createServiceStatus();
    set.add(status);
    return set;
  }

  /**
   Implementers of this class should implement this method to return something other than
   true when their component has not yet been started.
   */
  protected boolean hasStarted() {
    return true;
  }

  protected ServiceStatus createServiceStatus() {
    ServiceStatus status;
    // Both branches report the same URI. Only a resource that has not started gets the "starting"
    // state and the explanatory message.
    if (hasStarted()) {
      status = new ServiceStatus(ServiceStatus.Status.ok, serviceFactory.getUri(getClazz()), null);
    } else {
      status = new ServiceStatus(ServiceStatus.Status.starting, serviceFactory.getUri(getClazz()), Collections.singletonList(new ServiceStatus.StatusMessage("Service not yet started")));
    }


    Map<String,Object> additionalProperties = addAdditionalProperties();
    // A null map from the hook is treated like an empty one, so no properties are added.
    if (additionalProperties != null) {
      for (Map.Entry<String, Object> entry : additionalProperties.entrySet()) {
        status.addAdditionalProperty(entry.getKey(), entry.getValue());
      }
    }
    return status;
  }

  /**
     Implementers of this class should add additional properties or messages to the {@link ServiceStatus}
     that is returned from the status REST resource by overriding this method.  You can return null or
     an empty map if you don't wish to set additional properties.
  */
  protected Map<String, Object> addAdditionalProperties() {
    return Collections.emptyMap();
  }
}
