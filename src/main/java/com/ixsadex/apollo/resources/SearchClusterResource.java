package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import javax.ws.rs.Path;

/**
 * Registered with the core services; serves only what every resource serves (GET status).
 */
@ServiceName("searchCluster")
@Path("/searchCluster")
public class SearchClusterResource extends AbstractResource {

  @Inject
  public SearchClusterResource(ServiceInstanceFactory serviceInstanceFactory) {
    super(serviceInstanceFactory);
  }
}
