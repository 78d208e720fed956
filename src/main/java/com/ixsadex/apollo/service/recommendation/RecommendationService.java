/*
 * Declares the recommendation service on top of AbstractService: the constructor passes the
 * registry, configuration, history store and instance factory straight to the base class, and the
 * one override answers the base class's request for service instances.
 */
package com.ixsadex.apollo.service.recommendation;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.RecommendationResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class RecommendationService extends AbstractService {

    @Inject
    public RecommendationService(CuratorServiceRegistryComponent serviceRegistry,
                                 ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    /**
     * Returns a mutable set holding exactly one instance, built by the factory for
     * RecommendationResource; any exception from the factory propagates to the caller.
     */
    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        return Sets.newHashSet(serviceFactory.create(RecommendationResource.class));
    }
}
