/*
 * Holds one Jersey client, built in the constructor, and a ClientResourceFactory that exists only
 * after startup calls initializeFactory with a Curator component and a round-robin strategy. Until
 * then, getResourceClient and getAllResourceClients return absent or an empty list, and
 * onResourceAvailable queues callbacks that initializeFactory replays onto the new factory. The
 * overloads that take a class name load it with Class.forName and then use the Class-based path.
 * Shutdown closes the factory, if it exists, and then the client.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.common.collect.Queues;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.common.JerseyClientFactory;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ClientComponent {
    private static final Logger log = LoggerFactory.getLogger(ClientComponent.class);

    private final Client client;
    /**
     * Shared by initializeFactory and onResourceAvailable, so a callback registered while the
     * factory is being created is either replayed from the queue or added to the factory directly,
     * never dropped.
     */
    private Lock listenerLock = new ReentrantLock();
    /**
     * Null until initializeFactory runs; volatile so that the unlocked null checks in other
     * methods see the assignment.
     */
    private volatile ClientResourceFactory factory;
    private Queue<Listener> listeners = Queues.newConcurrentLinkedQueue();
    private final MetricRegistry metricRegistry;

    /**
     * Used by every overload that takes no headers argument; one static map serves all instances.
     */
    private static final MultivaluedMap<String, String> DEFAULT_OUTBOUND_HEADERS = new MultivaluedHashMap<>();
    static {
        DEFAULT_OUTBOUND_HEADERS.add("fusion-audit-origin", "internal");
    }


    @Inject
    public ClientComponent(ConfigurationComponent configurationComponent, MetricRegistry metricRegistry, ObjectMapper objectMapper) throws Exception {
        this.metricRegistry = metricRegistry;
        this.client = JerseyClientFactory.create(metricRegistry, objectMapper, configurationComponent.getConfiguration());
    }

    @WhenReady
    public void initializeFactory(CuratorComponent curator) {
        listenerLock.lock();
        try {
            // The factory is assigned and the queue replayed under the same lock, so
            // onResourceAvailable cannot queue a listener after this loop has read the queue.
            factory = new ClientResourceFactory(curator.get(), "lucid", "/services", new RoundRobinStrategy(), client);
            for (Listener listener : listeners) {
                factory.addListener(listener.clz, listener.callback);
            }
            // Registrations made after this point go straight to the factory, so the queue is not
            // refilled.
            listeners.clear();
        } finally {
            listenerLock.unlock();
        }
    }

    public <T> Optional<T> getResourceClient(Class<T> clazz) {
        return getResourceClient(clazz, DEFAULT_OUTBOUND_HEADERS);
    }

    public <T> Optional<T> getResourceClient(Class<T> clazz, MultivaluedMap<String, String> headers) {
        if (factory == null) return Optional.absent();
        return Optional.of(factory.newResource(clazz, headers));
    }

    public <T> Optional<T> getResourceClient(String className) throws RESTError {
        return getResourceClient(className, DEFAULT_OUTBOUND_HEADERS);
    }

    public <T> Optional<List<T>> getAllResourceClients(Class<T> clazz) {
        return getAllResourceClients(clazz, DEFAULT_OUTBOUND_HEADERS);
    }

    public <T> Optional<List<T>> getAllResourceClients(Class<T> clazz, MultivaluedMap<String, String> headers) {
        if (factory == null) return Optional.absent();
        return Optional.of(factory.newResources(clazz, headers));
    }

    public <T> List<T> getAllResourceClients(String className) throws RESTError {
        // Returns an empty list, not an Optional, and checks the factory before resolving the
        // name, so an unknown class name raises nothing until the factory exists.
        if (factory == null) return Collections.emptyList();
        final Class<T> clazz;
        try {
            clazz = (Class<T>) Class.forName(className);
        } catch (Exception e) {
            // Any failure to load the class, such as an unknown name, becomes a 500 RESTError
            // carrying the cause.
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        return factory.newResources(clazz, DEFAULT_OUTBOUND_HEADERS);
    }

    public <T> Optional<T> getResourceClient(String className, MultivaluedMap<String, String> headers) throws RESTError {
        final Class<T> clazz;
        try {
            // The name is resolved before the delegate's factory check, so a bad name throws even
            // before the factory is ready.
            clazz = (Class<T>) Class.forName(className);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        return getResourceClient(clazz, headers);
    }

    public <T> void onResourceAvailable(final Class<T> clazz, ClientResourceFactory.ResourceAvailableCallback<T> callback) {
        if (null == factory) {
            listenerLock.lock();
            try {
                // Rechecked under the lock because initializeFactory may have assigned the factory
                // since the unlocked check.
                if (factory == null) {
                    listeners.add(new Listener(clazz, callback));
                }
                else {
                    factory.addListener(clazz, callback);
                }
            } finally {
                listenerLock.unlock();
            }
        } else {
            factory.addListener(clazz, callback);
        }
    }


    public Client getJerseyClient() {
        return client;
    }

    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    public ClientResourceFactory getResourceFactory() {
        return factory;
    }

    @PreDestroy
    public void shutdown() throws Exception {
        // Still null if shutdown comes before readiness.
        if (factory != null) {
            factory.close();
        }
        client.close();
    }

    /**
     * Raw types let callbacks for different classes share one queue until the factory takes them.
     */
    private static class Listener {
        Class clz;
        ClientResourceFactory.ResourceAvailableCallback callback;

        private Listener(Class clz, ClientResourceFactory.ResourceAvailableCallback callback) {
            this.clz = clz;
            this.callback = callback;
        }
    }
}
