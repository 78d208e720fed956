/*
 * Holds a fixed set of service-discovery instances for one service, taken from the subclass hook
 * during construction. init registers them at most once and records a start event for each.
 * hasStarted reports whether init has run, and shutdown unregisters every instance and records a
 * shutdown event for each.
 */
package com.ixsadex.apollo.service;

import com.google.common.collect.ImmutableSet;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.Date;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractService {
  protected final Logger log = LoggerFactory.getLogger(getClass());
  protected final HistoryStore historyStore;
  protected final CuratorServiceRegistryComponent serviceRegistry;
  protected final ConfigurationComponent config;

  /**
   * Immutable copy taken in the constructor, so later changes to the set the subclass returned
   * have no effect; ImmutableSet.copyOf rejects null elements.
   */
  private final Set<ServiceInstance<ResourceDescriptor>> serviceInstances;

  /**
   * Volatile so hasStarted can read it without taking the lock that init holds.
   */
  private volatile boolean registered = false;

  protected AbstractService(final CuratorServiceRegistryComponent serviceRegistry,
                            final ConfigurationComponent config, final HistoryStore historyStore, final ServiceInstanceFactory serviceFactory) throws Exception {
    this.serviceRegistry = serviceRegistry;
    this.config = config;
    this.historyStore = historyStore;

    // The abstract hook runs while this constructor is still executing, so subclass fields are not
    // yet assigned when it is called.
    this.serviceInstances = (ImmutableSet.copyOf(getServiceInstances(serviceFactory)));
  }

  protected abstract Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(final ServiceInstanceFactory serviceFactory) throws Exception;

  @WhenReady
  public void init(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore) throws Exception {
    synchronized (this) {
      // The lock and flag keep registration to one pass even if init is invoked repeatedly or from
      // several threads. The flag is set before the loop, so if a register call throws, later
      // calls do not retry.
      if (!registered) {
        registered = true;
        for (ServiceInstance<ResourceDescriptor> serviceInstance : serviceInstances) {
          serviceRegistry.register(serviceInstance);
          logStart(serviceInstance.getName());
        }
      }
    }
  }

  public boolean hasStarted() {
    return registered;
  }

  @PreDestroy
  public void shutdown() throws Exception {
    for (ServiceInstance<ResourceDescriptor> serviceInstance : serviceInstances) {
      serviceRegistry.unregister(serviceInstance);
      logStop(serviceInstance.getName());
    }
  }

  /**
   * Only RESTError is caught and logged, so a history-store failure does not stop registration or
   * shutdown.
   */
  protected void logStart(String serviceName) {
    HistoryEvent he = new HistoryEvent(new Date(), new Date(), serviceName, "start", "ok", null, null);
    try {
      historyStore.addServiceHistory(serviceName, he);
    } catch (RESTError restError) {
      log.warn("Exception when storing service history", restError);
    }
  }

  protected void logStop(String serviceName) {
    HistoryEvent he = new HistoryEvent(new Date(), new Date(), serviceName, "shutdown", "ok", null, null);
    try {
      historyStore.addServiceHistory(serviceName, he);
    } catch (RESTError restError) {
      log.warn("Exception when storing service history", restError);
    }
  }
}
