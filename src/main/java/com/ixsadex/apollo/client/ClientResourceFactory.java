package com.ixsadex.apollo.client;

import com.google.common.base.Predicate;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceCache;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.ServiceCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes clients of resource interfaces (interfaces carrying the resource's @ServiceName and JAX-RS
 * annotations) that reach the instances registered in ZooKeeper service discovery under
 * {@code namespace} + {@code basePath}, named {@link Version#getServiceNameWithVersion}(@ServiceName).
 * The instances of each service are watched through one ServiceCache.
 */
public class ClientResourceFactory implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(ClientResourceFactory.class);

    /** Headers of the proxies handed to listeners: calls this node makes on its own. */
    private static final MultivaluedMap<String, String> INTERNAL_HEADERS = new MultivaluedHashMap<>();
    static {
        INTERNAL_HEADERS.add("fusion-audit-origin", "internal");
    }

    private final ServiceDiscovery<ResourceDescriptor> discovery;
    private final ProviderStrategy<ResourceDescriptor> strategy;
    private final Client client;
    private final Map<String, ServiceCache<ResourceDescriptor>> caches = new ConcurrentHashMap<>();

    public ClientResourceFactory(CuratorFramework curator, String namespace, String basePath,
                                 ProviderStrategy<ResourceDescriptor> strategy, Client client) {
        this.strategy = strategy;
        this.client = client;
        this.discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
                .client(curator.usingNamespace(namespace))
                .basePath(basePath)
                .build();
        try {
            this.discovery.start();
        } catch (Exception e) {
            throw new IllegalStateException("Could not start service discovery", e);
        }
    }

    /**
     * Calls {@code callback} once, with a client of the resource, as soon as at least one instance
     * of it is registered (at once if one already is).
     */
    public <T> void addListener(final Class<T> clazz, final ResourceAvailableCallback<T> callback) {
        final ServiceCache<ResourceDescriptor> cache = getCache(clazz);
        final AtomicBoolean fired = new AtomicBoolean();
        final ServiceCacheListener listener = new ServiceCacheListener() {
            @Override
            public void cacheChanged() {
                if (!cache.getInstances().isEmpty() && fired.compareAndSet(false, true)) {
                    cache.removeListener(this);
                    try {
                        callback.onAvailable(newResource(clazz, INTERNAL_HEADERS));
                    } catch (RuntimeException e) {
                        LOG.error("Listener for " + clazz.getName() + " failed", e);
                    }
                }
            }

            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
            }
        };
        cache.addListener(listener);
        listener.cacheChanged();
    }

    /**
     * One client of the resource; each call goes to an instance the strategy picks among those
     * registered at that moment (a call with none registered fails with 503).
     */
    public <T> T newResource(Class<T> clazz, MultivaluedMap<String, String> headers) {
        return ClientResourceProxy.balanced(clazz, client, headers, getServiceName(clazz), getCache(clazz), strategy);
    }

    /**
     * One client per registered instance of the resource, each bound to its instance's URL.
     */
    public <T> List<T> newResources(Class<T> clazz, MultivaluedMap<String, String> headers) {
        return newResources(clazz, headers, null, null);
    }

    /**
     * One client per registered instance the filter accepts (all when null), each bound to its
     * instance's URL; {@code queryParams} are added to every call.
     */
    public <T> List<T> newResources(Class<T> clazz, MultivaluedMap<String, String> headers, MultivaluedMap<String, String> queryParams,
                                    Predicate<ServiceInstance<ResourceDescriptor>> filter) {
        List<T> resources = new ArrayList<>();
        for (ServiceInstance<ResourceDescriptor> instance : getCache(clazz).getInstances()) {
            if (filter == null || filter.apply(instance)) {
                resources.add(ClientResourceProxy.bound(clazz, client, headers, queryParams, instance.buildUriSpec()));
            }
        }
        return resources;
    }

    private static String getServiceName(Class<?> clazz) {
        ServiceName serviceName = clazz.getAnnotation(ServiceName.class);
        if (serviceName == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no @ServiceName");
        }
        return Version.getServiceNameWithVersion(serviceName.value());
    }

    private ServiceCache<ResourceDescriptor> getCache(Class<?> clazz) {
        String name = getServiceName(clazz);
        ServiceCache<ResourceDescriptor> cache = caches.get(name);
        if (cache == null) {
            synchronized (caches) {
                cache = caches.get(name);
                if (cache == null) {
                    cache = discovery.serviceCacheBuilder().name(name).build();
                    try {
                        cache.start();
                    } catch (Exception e) {
                        CloseableUtils.closeQuietly(cache);
                        throw new IllegalStateException("Could not watch the instances of service " + name, e);
                    }
                    caches.put(name, cache);
                }
            }
        }
        return cache;
    }

    @Override
    public void close() throws IOException {
        for (ServiceCache<ResourceDescriptor> cache : caches.values()) {
            cache.close();
        }
        caches.clear();
        discovery.close();
    }

    /**
     * Told once when a resource becomes reachable.
     */
    public interface ResourceAvailableCallback<T> {
        void onAvailable(T resource);
    }
}
