package com.ixsadex.apollo.service;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Path;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.curator.x.discovery.UriSpec;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.model.internal.ModelHelper;

@Singleton
public class ServiceInstanceFactory {

  private final ConfigurationComponent config;
  private final String contextPath;

  @Inject
  public ServiceInstanceFactory(ConfigurationComponent config, @Named("contextPath") String contextPath) {
    this.config = config;
    this.contextPath = contextPath;
  }

  public ServiceInstance<ResourceDescriptor> create(Class<?> resourceClass) throws Exception {
    // Example: contextPath "/api" and a class annotated @Path("signals") give "/api/v1/signals",
    // with any {param} placeholders kept as template variables.
    // The @Path may be on an interface the class implements; the path is taken from where it is.
    final String templateUri = UriBuilder.fromPath(contextPath).path("/v1").path(ModelHelper.getAnnotatedResourceClass(resourceClass)).toTemplate();
    // Curator fills {scheme}, {address} and {port} per instance, e.g.
    // "{scheme}://{address}:{port}/api/v1/signals". URLDecoder also turns any '+' into a space.
    final String uriSpec = "{scheme}://{address}:{port}" + URLDecoder.decode(templateUri, "UTF-8");
    
    // A missing @ServiceName throws a plain Exception. @ServiceName without a JAX-RS @Path throws
    // IllegalStateException.
    final ServiceName serviceNameAnnot = resourceClass.getAnnotation(ServiceName.class);
    if (serviceNameAnnot != null) {
      if (isAnnotatedResourceClass(resourceClass)) {
        // The registered service name is the annotation value passed through Version, not the raw
        // value.
        final String serviceName = Version.getServiceNameWithVersion(serviceNameAnnot.value());
        Resource resource = Resource.from(resourceClass);
    
        // The undecoded template is passed here because createResourceWrapper decodes it itself.
        ResourceDescriptor resourceRep = createResourceWrapper(resource, templateUri, resourceClass.getName());
        
        ServiceInstanceBuilder<ResourceDescriptor> builder = ServiceInstance.builder();
        ServiceInstance<ResourceDescriptor> instance = 
            builder
              .name(serviceName)
              .address(config.getAppHostname())
              .port(config.getAppPort())
              .payload(resourceRep)
              .uriSpec(new UriSpec(uriSpec))
              .build();
        return instance;
      } else {
        throw new IllegalStateException("Any class marked with @ServiceName should also be a JAX-RS resource");
      }
    } else {
      throw new Exception("Missing required @ServiceName annotation on resource class "+resourceClass.getName());
    }
  }

  /**
   * This function gets the URI of a JAX-RS resource based on the class, including the http scheme and the
   * configured application host and port.
   *
   * @param annotatedResourceClass should be a class with an @Path annotation, on itself or on an interface it implements
   * @return the URI of the root resource path (doesn't have child resource URIs)
   */
  public String getUri(Class<?> annotatedResourceClass) {
    if (!isAnnotatedResourceClass(annotatedResourceClass)) {
      throw new IllegalStateException("Can only determine the URI for a JAX-RS @Path annotated resource");
    }
    // Unlike create(), the scheme is fixed to http and the result is not URL-decoded.
    String uri = UriBuilder.fromPath(contextPath)
        .scheme("http")
        .host(config.getAppHostname())
        .port(config.getAppPort())
        .path("/v1")
        .path(ModelHelper.getAnnotatedResourceClass(annotatedResourceClass)).toTemplate();
    return uri;
  }

  /**
   * Tests whether the class has a @Path annotation either directly on the class or
   * on an interface implemented by the class
   */
  public static boolean isAnnotatedResourceClass(Class<?> resourceClass) {
    // Only interfaces the class implements directly are checked. Superclasses and inherited
    // interfaces are not.
    if (resourceClass.isAnnotationPresent(Path.class))
      return true;

    // need to check if the class implements an interface with @Path annotation
    for (Class<?> iface : resourceClass.getInterfaces()) {
      if (iface.isAnnotationPresent(Path.class))
        return true;
    }

    return false;
  }

  /**
   * Recursive call through a resource to get all of its methods and child resource methods
   *
   * @param resource the resource object
   * @param methods all the resource methods
   */
  private static void getAllResourceMethods(Resource resource, List<ResourceMethod> methods) {
    // Depth-first walk: a resource's own methods come before those of its children, and that order
    // is kept in the descriptor list.
    methods.addAll(resource.getResourceMethods());
    for (Resource child : resource.getChildResources()) {
      getAllResourceMethods(child, methods);
    }
  }

  /**
   * Builds a descriptor of the resource and all of its (nested) resource methods.
   *
   * @param resource the resource object that has nested resource methods
   * @param baseUri the URI template of the resource
   * @param className the name of the resource class
   * @return the descriptor of the resource
   * @throws UnsupportedEncodingException if the URI cannot be decoded
   */
  public static ResourceDescriptor createResourceWrapper(Resource resource, String baseUri, String className)
      throws UnsupportedEncodingException {

    List<ResourceMethodDescriptor> methodDescriptors = new LinkedList<ResourceMethodDescriptor>();
    // collect the methods of the resource and of all its child resources
    List<ResourceMethod> methods = new ArrayList<>();
    getAllResourceMethods(resource, methods);

    for (ResourceMethod resourceMethod : methods) {
      methodDescriptors.add(createResourceMethodWrapper(resourceMethod, baseUri));
    }

    // "/v1" matches the servlet mapping in FusionModule.
    return new ResourceDescriptor(className,
        URLDecoder.decode(baseUri.toString(), "UTF-8"),
        "/v1",
        methodDescriptors);
  }

  public static ResourceMethodDescriptor createResourceMethodWrapper(ResourceMethod method, String baseUri)
      throws UnsupportedEncodingException {
    Method javaMethod = method.getInvocable().getDefinitionMethod();
    String uri = baseUri.toString();
    // A method without its own @Path is described with the resource base URI unchanged.
    if (javaMethod.isAnnotationPresent(Path.class)) {
      Path pathAnnot = javaMethod.getAnnotation(Path.class);
      uri = UriBuilder.fromUri(uri).path(pathAnnot.value()).toTemplate();
    }
    uri = URLDecoder.decode(uri, "UTF-8");

    String name = javaMethod.getName();
    String verb = method.getHttpMethod();
    // True when the method takes a request body.
    Boolean hasEntity = method.getInvocable().requiresEntity();
    List<ResourceMethodDescriptor.ParamNameAndClass> pathParams = new ArrayList<>();
    List<ResourceMethodDescriptor.ParamNameAndClass> queryParams = new ArrayList<>();
    // Only PATH and QUERY parameters are recorded, each with the simple class name of its type,
    // e.g. "String". All other sources are ignored.
    if ((method.getInvocable().getParameters() != null) && (method.getInvocable().getParameters().size() > 0)) {
      for (Parameter param : method.getInvocable().getParameters()) {
        if (param.getSource() == Parameter.Source.PATH) {
          pathParams.add(new ResourceMethodDescriptor.ParamNameAndClass(param.getSourceName(), param.getRawType().getSimpleName()));
        } else if (param.getSource() == Parameter.Source.QUERY) {
          queryParams.add(new ResourceMethodDescriptor.ParamNameAndClass(param.getSourceName(), param.getRawType().getSimpleName()));
        }
        // TODO: process header and entity parameters
      }
    }
    return new ResourceMethodDescriptor(uri, name, verb, pathParams, queryParams, hasEntity);
  }
}
