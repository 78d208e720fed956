package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import javax.ws.rs.Path;

/**
 * Registered with the core services; serves only what every resource serves (GET status).
 */
@ServiceName("registration")
@Path("/registration")
public class RegistrationResource extends AbstractResource {

  @Inject
  public RegistrationResource(ServiceInstanceFactory serviceInstanceFactory) {
    super(serviceInstanceFactory);
  }
}
