/*
 * Describes REST services as ResourceDescriptors under /introspect. For a named service it asks
 * the Curator registry for its instances and rewrites each descriptor so the resource and method
 * URIs are relative to its base API URI. It then collapses equal descriptors in a set.
 * listServices repeats this for every registered name and skips names that have no instances. With
 * local=true it builds descriptors from the JAX-RS Application's classes that carry @ServiceName
 * and does not contact the registry.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.IntrospectionClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.internal.ModelHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("introspect")
@Path("/introspect")
public class IntrospectionResource extends AbstractResource implements IntrospectionClientResource {
  private static final Logger LOG = LoggerFactory.getLogger(IntrospectionResource.class);

  private final CuratorServiceRegistryComponent serviceRegistry;

  @Context
  Application application;

  @Inject
  public IntrospectionResource(
      CuratorServiceRegistryComponent serviceRegistry,
      ServiceInstanceFactory serviceInstanceFactory) {
    super(serviceInstanceFactory);
    this.serviceRegistry = serviceRegistry;
  }

  @GET
  @Path("{service}")
  @Produces("application/json")
  @Override
  public ResourceDescriptor getServiceInstance(
      @PathParam("service") String service) throws RESTError {
    Collection<ServiceInstance<ResourceDescriptor>> instances;
    try {
      instances = serviceRegistry.getService(service);
    } catch (Exception e) {
      // Any registry failure becomes a 500 that wraps the cause.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }

    if (instances.isEmpty()) {
      // listServices relies on this 404 status to skip names that have no instances.
      throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, "Service '" + service + "' not found");
    }

    // Instances collapse only as far as ResourceDescriptor's equals and hashCode treat their
    // sanitized descriptors as equal.
    Set<ResourceDescriptor> resourceDescriptors = new HashSet<>();
    for (ServiceInstance<ResourceDescriptor> instance : instances) {
      resourceDescriptors.add(sanitizeUrl(instance.getPayload()));
    }

    // Both branches return the first element in HashSet iteration order, so when descriptors
    // differ, that order decides which one comes back.
    if (resourceDescriptors.size() == 1) {
      return resourceDescriptors.iterator().next();
    } else {
      LOG.warn("Mismatch in ResourceDescriptor on ServiceInstance for service '" + service + "', returning the first one");
      LOG.warn(" - options are: " + resourceDescriptors);
      return resourceDescriptors.iterator().next();
    }
  }

  private ResourceDescriptor sanitizeUrl(ResourceDescriptor descriptor) {
    return new ResourceDescriptor(descriptor.name, stripBaseUri(descriptor.uri, descriptor.baseApiUri), null, sanitizeUrls(descriptor.methods, descriptor.baseApiUri));
  }

  private String stripBaseUri(String uri, String baseUri) {
    int startIndex = uri.indexOf(baseUri);
    return uri.substring(startIndex + baseUri.length());
  }

  private List<ResourceMethodDescriptor> sanitizeUrls(List<ResourceMethodDescriptor> methods, final String baseUri) {
    // Lists.transform returns a lazy view, so apply runs each time an element is read, such as
    // during serialization.
    return Lists.transform(methods, new Function<ResourceMethodDescriptor, ResourceMethodDescriptor>() {
      @Override
      public ResourceMethodDescriptor apply(ResourceMethodDescriptor input) {
        return new ResourceMethodDescriptor(
            stripBaseUri(input.uri, baseUri), input.name, input.verb, input.pathParams, input.queryParams, input.hasEntity);
      }
    });
  }

  @GET
  @Produces("application/json")
  @Override
  public Map<String, ResourceDescriptor> listServices(
      @QueryParam("local") @DefaultValue("false") Boolean local) throws RESTError {
    // The @DefaultValue makes local false when the query parameter is absent, so the unboxing here
    // has a value.
    if (local) {
      return listLocalServices();
    } else {
      Map<String, ResourceDescriptor> services = new LinkedHashMap<>();
      Map<String, Collection<ServiceInstance<ResourceDescriptor>>> serviceInstances;
      try {
        serviceInstances = serviceRegistry.getServices();
      } catch (Exception e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
      }

      for (String serviceName : serviceInstances.keySet()) {
        try {
          // A name that the registry lists but that has no instances throws NOT_FOUND and is
          // skipped. Any other error aborts the whole listing, and the LinkedHashMap keeps the
          // registry's key order.
          services.put(serviceName, getServiceInstance(serviceName));
        } catch (RESTError e) {
          if (e.getHttpStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
            throw e;
          }
        }
      }

      return services;
    }
  }

  /**
   * Introspects the "local" services available from this endpoint. Multiple endpoints may exist, but this will only
   * consider what the current endpoint provides.
   *
   * @return Map of services to their json representations
   */
  private Map<String, ResourceDescriptor> listLocalServices() throws RESTError {
    Map<String, ResourceDescriptor> services = new LinkedHashMap<>();

    // Only the classes from getClasses are scanned, so resources registered as singleton instances
    // are not listed.
    for (Class<?> aClass : application.getClasses()) {
      ServiceName serviceName = aClass.getAnnotation(ServiceName.class);

      if (serviceName != null) {
        if (ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
          // The Jersey resource model is built from the class's annotations.
          Resource resource = Resource.from(aClass);
          // the resource's own path (or its interface's) under /v1, as the registry listing gives it
          String baseUri = UriBuilder.fromResource(ModelHelper.getAnnotatedResourceClass(aClass)).toTemplate();
          try {
            services.put(serviceName.value(), ServiceInstanceFactory.createResourceWrapper(resource, baseUri, aClass.getName()));
          } catch (UnsupportedEncodingException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
          }
        } else {
          // A @ServiceName class that is not a JAX-RS resource fails the whole call with an
          // unchecked exception rather than a RESTError.
          throw new IllegalStateException("Any class marked with @ServiceName should also be a JAX-RS resource");
        }
      }
    }

    return services;
  }
}
