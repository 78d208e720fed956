/*
 * Runs the connectors service: publishes one service instance for ConnectorsResource through the
 * base service and registers connector statistics metrics at construction.
 */
package com.ixsadex.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.connectors.ConnectorManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton()
public class ConnectorsService extends AbstractService {

    @Inject
    public ConnectorsService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore, ConnectorManager mgr, MetricRegistry metricRegistry, ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
        // Adds each metric from a set built on the ConnectorManager; MetricRegistry.registerAll
        // throws if a name is already registered, so this must run once per registry.
        metricRegistry.registerAll(new ConnectorsStatisticsMetricSet(mgr));
    }

    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        // A set holding exactly one instance, made by the factory for ConnectorsResource.
        return Sets.newHashSet(serviceFactory.create(ConnectorsResource.class));
    }
}
