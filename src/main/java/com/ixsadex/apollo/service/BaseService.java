/*
 * Registers the base set of REST resources as discoverable service instances, one per resource
 * class, using the registration and history behaviour of the abstract service. Governator creates
 * it as a singleton and injects the registry, configuration, history store and instance factory.
 */
package com.ixsadex.apollo.service;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.ConfigurationResource;
import com.ixsadex.apollo.resources.HistoryResource;
import com.ixsadex.apollo.resources.IntrospectionResource;
import com.ixsadex.apollo.resources.NodesResource;
import com.ixsadex.apollo.resources.RegistrationResource;
import com.ixsadex.apollo.resources.SearchClusterResource;
import com.ixsadex.apollo.resources.SolrAdminProxyResource;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.resources.SystemResource;
import com.ixsadex.apollo.resources.UsageResource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class BaseService extends AbstractService {

  /**
   * Checked exceptions from the factory pass through the superclass constructor to the injector.
   */
  @Inject
  protected BaseService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {

    super(serviceRegistry, config, historyStore, serviceFactory);

  }

  /**
   * Called from the superclass constructor, so it may use only the factory argument, not fields of
   * this class. The ten instances go into a hash set, so any two the factory makes equal collapse
   * into one. An exception from create aborts construction.
   */
  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(final ServiceInstanceFactory serviceFactory) throws Exception {
    return Sets.newHashSet(
            serviceFactory.create(ConfigurationResource.class),
            serviceFactory.create(HistoryResource.class),
            serviceFactory.create(IntrospectionResource.class),
            serviceFactory.create(NodesResource.class),
            serviceFactory.create(RegistrationResource.class),
            serviceFactory.create(SearchClusterResource.class),
            serviceFactory.create(SolrAdminProxyResource.class),
            serviceFactory.create(SolrProxyResource.class),
            serviceFactory.create(SystemResource.class),
            serviceFactory.create(UsageResource.class)      );
  }

}
