/*
 * Declares the scheduler to service discovery by handing AbstractService one service instance,
 * which the factory builds from SchedulerResource.
 */
package com.ixsadex.apollo.scheduler;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.SchedulerResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Registers the 'scheduler' service in discovery.
 */
@AutoBindSingleton
public class SchedulerService extends AbstractService {

    @Inject
    public SchedulerService(CuratorServiceRegistryComponent serviceRegistry,
                            ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
        // Every collaborator goes straight to AbstractService, and this class keeps no state of
        // its own.
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        // The set holds exactly one instance, so SchedulerResource is the only resource offered
        // under this service; another resource would need its own instance added to this set.
        return Sets.newHashSet(serviceFactory.create(SchedulerResource.class));
    }
}
