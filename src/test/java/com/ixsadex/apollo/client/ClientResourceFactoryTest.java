/*
 * Checks that ClientResourceFactory finds services through Curator discovery and calls them over
 * HTTP. One Jetty server with two connectors serves the Introspection resource through Jersey, so
 * it shows up as two instances. The test registers one ServiceInstance per port under the
 * versioned introspect name. It then checks the availability listener, building one proxy per
 * instance, predicate filtering, forwarding of headers, mapping of error responses back into
 * RESTError, and the 503 when no instance exists. DESCRIPTOR and STATUS serve as both the server's
 * answers and the expected values, so equality checks prove that the JSON round trip keeps them
 * intact.
 */
package com.ixsadex.apollo.client;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Predicate;
import com.ixsadex.apollo.TestService;
import com.ixsadex.apollo.client.resources.IntrospectionClientResource;
import com.ixsadex.apollo.client.resources.NodesClientResource;
import com.ixsadex.apollo.common.JerseyClientFactory;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor.ParamNameAndClass;
import com.ixsadex.apollo.rest.RESTErrorMapper;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.netflix.config.ConcurrentCompositeConfiguration;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Path;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson1.Jackson1Feature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** Clients found through discovery, calling a Jersey resource in Jetty (two ports = two instances). */
public class ClientResourceFactoryTest {
    /**
     * One method, GET /v1/introspect/{service} with a String "service" parameter; it is also the
     * discovery payload of each registered instance.
     */
    static final ResourceDescriptor DESCRIPTOR = new ResourceDescriptor("I", "/v1/introspect", "/v1", Collections.singletonList(
            new ResourceMethodDescriptor("/v1/introspect/{service}", "getServiceInstance", "GET",
                    Collections.singletonList(new ParamNameAndClass("service", "String")), Collections.<ParamNameAndClass>emptyList(), false)));
    /**
     * A fixed Date keeps equality stable across serialization.
     */
    static final ServiceStatus STATUS = new ServiceStatus(ServiceStatus.Status.starting, "http://node/v1/introspect",
            Collections.singletonList(new ServiceStatus.StatusMessage(new Date(1000), "waiting")));
    static {
        // The extra property means the later getStatus comparison also proves that additional
        // properties survive the round trip.
        STATUS.addAdditionalProperty("reason", "1 component still waiting to start");
    }

    @Path("/introspect")
    public static class Introspection implements IntrospectionClientResource {
        /**
         * Jersey injects the request headers so that listServices can report which audit origin
         * the caller sent.
         */
        @Context
        HttpHeaders headers;

        /**
         * Only "known" succeeds; any other name throws a 404 RESTError, which RESTErrorMapper
         * turns into a response that the client proxy decodes back into a RESTError.
         */
        public ResourceDescriptor getServiceInstance(String service) throws RESTError {
            if (!service.equals("known")) {
                throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, "Service '" + service + "' not found");
            }
            return DESCRIPTOR;
        }

        public Map<String, ResourceDescriptor> listServices(Boolean local) {
            // With local true this returns null, which the client sees as 204 and then null. With
            // false it returns a one-entry map keyed by the incoming fusion-audit-origin header,
            // so the key shows which header the proxy sent.
            return local ? null : Collections.singletonMap(headers.getHeaderString("fusion-audit-origin"), DESCRIPTOR);
        }

        public ServiceStatus.ServiceStatusSet getStatus() {
            ServiceStatus.ServiceStatusSet set = new ServiceStatus.ServiceStatusSet();
            set.add(STATUS);
            return set;
        }
    }

    @Test
    public void clientsReachRegisteredInstancesOverHttp() throws Throwable {
        // No port is set on the connectors, so each binds its own port at start; getLocalPort is
        // read only after jetty.start.
        Server jetty = new Server();
        for (int i = 0; i < 2; i++) {
            ServerConnector connector = new ServerConnector(jetty);
            connector.setHost("localhost");
            jetty.addConnector(connector);
        }
        ServletContextHandler context = new ServletContextHandler();
        // Registering RESTErrorMapper and Jackson1Feature beside the resource gives JSON bodies
        // and error responses for the client to map.
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(Introspection.class, RESTErrorMapper.class, Jackson1Feature.class))), "/v1/*");
        jetty.setHandler(context);
        // Try-with-resources closes curator and then the ZooKeeper server, while the finally block
        // stops Jetty whatever happens.
        try (TestingServer zk = new TestingServer();
             CuratorFramework curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100))) {
            jetty.start();
            curator.start();
            Client client = JerseyClientFactory.create(new MetricRegistry(), ObjectMapperFactory.create(), new ConcurrentCompositeConfiguration());
            // The factory looks under namespace "lucid" and base path "/services", the same place
            // the registry below writes to, and picks instances round robin.
            final ClientResourceFactory factory = new ClientResourceFactory(curator, "lucid", "/services", new RoundRobinStrategy<ResourceDescriptor>(), client);
            // Capacity two, one per instance; add throws IllegalStateException if the queue is
            // already full when the listener fires.
            final BlockingQueue<IntrospectionClientResource> available = new ArrayBlockingQueue<>(2);
            // The listener is added before any service is registered, so it is notified as the
            // instances appear.
            factory.addListener(IntrospectionClientResource.class, new ClientResourceFactory.ResourceAvailableCallback<IntrospectionClientResource>() {
                public void onAvailable(IntrospectionClientResource resource) {
                    available.add(resource);
                }
            });

            // Registered as CuratorServiceRegistryComponent does, on the "lucid" client.
            ServiceDiscovery<ResourceDescriptor> registry = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
                    .client(curator.usingNamespace("lucid")).basePath("/services").build();
            registry.start();
            // The versioned name is what the factory must look up for IntrospectionClientResource.
            String name = Version.getServiceNameWithVersion("introspect");
            HashSet<String> urls = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                ServiceInstance<ResourceDescriptor> instance = ServiceInstance.<ResourceDescriptor>builder().name(name).address("localhost")
                        .port(((ServerConnector) jetty.getConnectors()[i]).getLocalPort()).payload(DESCRIPTOR)
                        .uriSpec(new UriSpec("{scheme}://{address}:{port}/v1/introspect")).build();
                registry.registerService(instance);
                urls.add(instance.buildUriSpec());
            }

            // Waits up to ten seconds; on timeout poll returns null and the next line fails.
            IntrospectionClientResource first = available.poll(10, TimeUnit.SECONDS);
            assertEquals(DESCRIPTOR, first.getServiceInstance("known"));
            // The test passed no headers to this resource, yet the server sees the origin
            // "internal".
            assertEquals(Collections.singleton("internal"), first.listServices(false).keySet());

            final MultivaluedHashMap<String, String> headers = new MultivaluedHashMap<>();
            headers.add("fusion-audit-origin", "test");
            // Waits until the discovery cache knows both instances before comparing URLs.
            TestService.await(new Callable<Boolean>() {
                public Boolean call() {
                    return factory.newResources(IntrospectionClientResource.class, headers).size() == 2;
                }
            });
            HashSet<String> proxyUrls = new HashSet<>();
            // One proxy per instance; the set of their target URLs must equal the registered set.
            for (Object resource : factory.newResources(IntrospectionClientResource.class, headers)) {
                proxyUrls.add(ClientResourceProxy.getUrlFromProxyInstance(resource));
            }
            assertEquals(urls, proxyUrls);

            final String excluded = urls.iterator().next();
            // The predicate drops the first registered URL, so the only remaining instance is the
            // other port.
            IntrospectionClientResource other = factory.newResources(IntrospectionClientResource.class, headers,
                    new MultivaluedHashMap<String, String>(), new Predicate<ServiceInstance<ResourceDescriptor>>() {
                        public boolean apply(ServiceInstance<ResourceDescriptor> input) {
                            return !input.buildUriSpec().equals(excluded);
                        }
                    }).get(0);
            urls.remove(excluded);
            assertEquals(urls.iterator().next(), ClientResourceProxy.getUrlFromProxyInstance(other));
            // The "test" origin header given to newResources reaches the server.
            assertEquals(Collections.singleton("test"), other.listServices(false).keySet());
            assertNull("204 gives null", other.listServices(true));
            assertEquals(Collections.singleton(STATUS), other.getStatus());
            // A 404 surfaces as a thrown RESTError whose details carry the server's message and
            // whose type code matches Errors.WebApplication.
            try {
                other.getServiceInstance("unknown");
                fail();
            } catch (RESTError e) {
                assertEquals(404, e.getHttpStatus());
                assertEquals("Service 'unknown' not found", e.getDetails());
                assertEquals(Errors.WebApplication.getCode(), e.getType().getCode());
            }
            try {
                // Nothing is registered for NodesClientResource, so the call fails with 503.
                factory.newResource(NodesClientResource.class, headers).hosts();
                fail();
            } catch (RESTError e) {
                assertEquals("no instance registered", 503, e.getHttpStatus());
            }
            // The factory and client are closed while curator is still open, before
            // try-with-resources closes it.
            factory.close();
            client.close();
        } finally {
            jetty.stop();
        }
    }
}
