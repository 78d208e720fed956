/*
 * Registers, removes and looks up services in Curator service discovery under the ZooKeeper base
 * path "/services", with a ResourceDescriptor as each instance's payload. The discovery object is
 * built from the CuratorComponent's client in the constructor. It is started in init, once the
 * framework signals readiness, and handed to CloseableRegistry on shutdown. The query methods each
 * ask discovery for the current service names and then query instances name by name. Each call
 * therefore reflects ZooKeeper at that moment, and nothing is cached between calls.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.curator.x.discovery.UriSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class CuratorServiceRegistryComponent {

    private static final Logger LOG = LoggerFactory.getLogger(CuratorServiceRegistryComponent.class);

    /**
     * Built in the constructor but not usable for registration or queries until init has called
     * start on it.
     */
    private final ServiceDiscovery<ResourceDescriptor> discovery;

    @Inject
    public CuratorServiceRegistryComponent(CuratorComponent curatorComponent) {
        discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
                                           .basePath("/services")
                                           .client(curatorComponent.get())
                                           .build();
    }

    @WhenReady
    public void init(CuratorComponent curatorComponent) throws Exception {
        LOG.info("Starting service discovery");
        discovery.start();
    }

    @PreDestroy
    public void shutdown() throws Exception {
        LOG.info("Shutting down service discovery");
        // Closing goes through CloseableRegistry with a five-second limit, so shutdown does not
        // wait indefinitely on ZooKeeper.
        CloseableRegistry.close(discovery, 5, TimeUnit.SECONDS);
    }

    public ServiceInstance<ResourceDescriptor> register(String serviceName, String serviceAddress, int servicePort, ResourceDescriptor payload, String uriSpec) throws Exception {
        ServiceInstanceBuilder<ResourceDescriptor> builder;
        try {
            // ServiceInstance.builder declares a checked Exception, which is rethrown here as an
            // unchecked RuntimeException with the cause kept.
            builder = ServiceInstance.builder();
        } catch (java.lang.Exception e) {
            throw new RuntimeException("Could not initialize Curator ServiceInstance", e);
        }
        ServiceInstance<ResourceDescriptor> instance = builder.name(serviceName)
                                                                .address(serviceAddress)
                                                                .port(servicePort)
                                                                .payload(payload)
                                                                .uriSpec(new UriSpec(uriSpec))
                                                                .build();
        discovery.registerService(instance);
        LOG.info("Registered service {} at {}", serviceName, uriSpec);
        return instance;
    }

    /**
     * Registers an instance the caller has already built, so its id, address and payload are used
     * exactly as given.
     */
    public ServiceInstance<ResourceDescriptor> register(ServiceInstance<ResourceDescriptor> instance) throws Exception {
        LOG.info("Registered service {}", instance);
        discovery.registerService(instance);
        return instance;
    }

    public void unregister(ServiceInstance<ResourceDescriptor> instance) throws Exception {
        LOG.info("Unregistered service {}", instance.getName());
        discovery.unregisterService(instance);
    }

    /**
     * Flattens getServiceURIs into distinct "host:port" strings, for example "node1:8080". The
     * HashSet merges services that share a host and port, and a URI with no explicit port yields a
     * port of -1.
     */
    public Collection<String> getHosts() throws Exception{
        Collection<String> results = new HashSet<>();
        Map<String, Collection<URI>> serviceURIs = getServiceURIs();
        for (Collection<URI> uris : serviceURIs.values()) {
            for (URI uri : uris) {
                results.add(uri.getHost() + ":" + uri.getPort());
            }
        }
        return results;
    }

    public  Map<URI, Collection<String>> getServicesByHost() throws Exception{
        Map<URI, Collection<String>> result = new HashMap<>();
        Collection<String> names = discovery.queryForNames();
        for (String name : names) {
            Collection<ServiceInstance<ResourceDescriptor>> instances = discovery.queryForInstances(name);
            if (instances != null && !instances.isEmpty()) {
                for (ServiceInstance<ResourceDescriptor> instance : instances) {
                    URI fullURI = new URI(instance.buildUriSpec());
                    URI hostPort = new URI(fullURI.getScheme() + "://" + fullURI.getHost() + ":" + fullURI.getPort());
                    Collection<String> services = result.get(hostPort);
                    if (services == null) {
                        services = new HashSet<>();
                        result.put(hostPort, services);
                    }
                    services.add(name);
                }
            }

        }
        return result;
    }

    /**
     * Maps every known service name to the URIs of its instances. A name whose lookup fails or
     * finds nothing still gets an entry, with an empty list.
     */
    public Map<String, Collection<URI>> getServiceURIs() throws Exception {
        Map<String, Collection<URI>> result = new HashMap<>();
        Collection<String> names = discovery.queryForNames();
        for (String name : names) {
            Collection<URI> coll = result.get(name);
            if (coll == null) {
                coll = new ArrayList<>();
                result.put(name, coll);
            }
            getServiceURIs(name, coll);
        }
        return result;
    }

    public Collection<ServiceInstance<ResourceDescriptor>> getService(String serviceName) throws Exception{
        // The returned view cannot be modified, but it shows whatever Curator returned for this
        // single query.
        return Collections.unmodifiableCollection(discovery.queryForInstances(serviceName));
    }

    public Map<String, Collection<ServiceInstance<ResourceDescriptor>>> getServices() throws Exception{
        // A LinkedHashMap keeps the names in the order that queryForNames returned them.
        Map<String, Collection<ServiceInstance<ResourceDescriptor>>> services = new LinkedHashMap<>();
        Collection<String> names = discovery.queryForNames();
        for (String name : names) {
            services.put(name, Collections.unmodifiableCollection(discovery.queryForInstances(name)));
        }
        return Collections.unmodifiableMap(services);
    }

    /**
     * Appends each instance's built URI to colls rather than returning a new collection. Any
     * exception is logged and swallowed, so colls may hold only the URIs added before the failure.
     */
    protected void getServiceURIs(String name, Collection<URI> colls) {
        try {
            Collection<ServiceInstance<ResourceDescriptor>> instances = discovery.queryForInstances(name);
            if (instances != null && !instances.isEmpty()) {
                LOG.info("Found {} instances for {}", instances.size(), name);
                for (ServiceInstance<ResourceDescriptor> instance : instances) {
                    ResourceDescriptor payload = instance.getPayload();
                    LOG.info("Instance: " + instance + " Pay: " + payload);
                    colls.add(new URI(instance.buildUriSpec()));
                }
            } else {
                LOG.info("No instances for " + name);
            }
        } catch (Exception e) {
            LOG.error("Exception", e);
        }
    }
}
