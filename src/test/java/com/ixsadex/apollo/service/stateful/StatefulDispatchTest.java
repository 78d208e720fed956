/*
 * Tests stateful dispatch across registered nodes. start registers a Jersey peer in Jetty, and a
 * port nobody listens on, in Curator service discovery next to the running test service; requests
 * then go through the service's REST API. A job is routed by writing its owner URI under
 * /lucid/stateful-jobs/connectors/<id>, and a status call merges the results of every node,
 * including the failure of the dead one. Two tests bypass the network by binding a dispatcher as a
 * Guice interceptor on @Stateful methods through intercepted. start fills the static fields every
 * test relies on, and stop closes them in reverse order.
 */
package com.ixsadex.apollo.service.stateful;

import com.google.common.base.Optional;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.matcher.Matchers;
import com.ixsadex.apollo.TestService;
import com.ixsadex.apollo.TestZooKeeper;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The service with two more registered "nodes": a peer (a small Jersey app in Jetty) and one that is down.
 */
public class StatefulDispatchTest {
    static Server peer;
    static CuratorFramework curator;
    static ServiceDiscovery<ResourceDescriptor> registry;
    static String peerUri;
    static String deadUri;

    @Path("/")
    public static class Peer {
        @GET
        @Path("system/status")
        @Produces(MediaType.APPLICATION_JSON)
        public String status() {
            // Reports uri "peer", so its entry in the merged list is told apart from the service's
            // own.
            return "[{\"status\":\"ok\",\"uri\":\"peer\"}]";
        }

        @GET
        @Path("connectors/jobs/{id}")
        @Produces(MediaType.APPLICATION_JSON)
        public String job(@PathParam("id") String id, @HeaderParam("fusion-remote-dispatch") String remote) {
            // Echoes the fusion-remote-dispatch header in type, letting the test see that the
            // forwarded call carried "true".
            return "{\"id\":\"" + id + "\",\"state\":\"running\",\"type\":\"remote=" + remote + "\"}";
        }
    }

    @ServiceName("flaky")
    public static class Flaky {
        /**
         * Counts invocations, so the test can show the failing call ran just once.
         */
        int runs;

        @Stateful(param = "id")
        public void run(@PathParam("id") String id) {
            runs++;
            throw new IllegalStateException("no job " + id);
        }
    }

    @ServiceName("steps")
    @Path("/steps")
    public static class Steps {
        /**
         * A Jetty Response built with null arguments, kept static so the test can read the headers
         * walk adds.
         */
        static final Response RESPONSE = new Response(null, null);

        @Stateful(collectAll = true)
        public String walk() {
            // Two values for one header, which the test expects to keep when the call runs only
            // locally.
            RESPONSE.addHeader("X-Step", "one");
            RESPONSE.addHeader("X-Step", "two");
            return "walked";
        }
    }

    static <T> T intercepted(final Class<T> resource, final AbstractStatefulDispatcher dispatcher) {
        return Guice.createInjector(new AbstractModule() {
            protected void configure() {
                bindInterceptor(Matchers.only(resource), Matchers.annotatedWith(Stateful.class), dispatcher);
            }
        }).getInstance(resource);
    }

    @BeforeClass
    public static void start() throws Exception {
        TestService.baseUri();
        // Port 0 lets Jetty pick a free port, read back from the connector after start.
        peer = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(Peer.class))), "/v1/*");
        peer.setHandler(context);
        peer.start();
        int deadPort;
        // Takes a free port and closes the socket at once, so the instance registered on that port
        // refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        curator = CuratorFrameworkFactory.newClient(TestZooKeeper.connectString(), new RetryOneTime(100));
        curator.start();
        // The "lucid" namespace and the /services base path must match where the service finds
        // nodes, or the status test never sees three entries.
        registry = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
                .client(curator.usingNamespace("lucid")).basePath("/services").build();
        registry.start();
        // Two system-v1 nodes, the peer and the dead port, plus a connectors-v1 entry on the peer
        // as a target for job forwarding.
        peerUri = register("system-v1", ((ServerConnector) peer.getConnectors()[0]).getLocalPort(), "system");
        deadUri = register("system-v1", deadPort, "system");
        register("connectors-v1", ((ServerConnector) peer.getConnectors()[0]).getLocalPort(), "connectors");
    }

    static String register(String name, int port, String path) throws Exception {
        ServiceInstance<ResourceDescriptor> instance = ServiceInstance.<ResourceDescriptor>builder().name(name).address("localhost")
                .port(port).payload(new ResourceDescriptor()).uriSpec(new UriSpec("{scheme}://{address}:{port}/v1/" + path)).build();
        registry.registerService(instance);
        // Returns the URI spec filled with this instance's address and port, the form in which
        // results and owners name nodes.
        return instance.buildUriSpec();
    }

    @AfterClass
    public static void stop() throws Exception {
        registry.close();
        curator.close();
        peer.stop();
    }

    @Test
    public void collectAllMergesEveryNodeAndReportsTheFailedOne() throws Exception {
        final Map<String, Map<String, Object>> byUri = new HashMap<>();
        // Retries until the merged status lists three nodes: this service, the peer and the dead
        // port. The map is cleared each round, so only one response's entries count.
        TestService.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                byUri.clear();
                for (Map<String, Object> status : TestService.<List<Map<String, Object>>>json(TestService.target("system/status"))) {
                    byUri.put((String) status.get("uri"), status);
                }
                return byUri.size() == 3;
            }
        });
        assertEquals("ok", byUri.get(TestService.baseUri() + "/system").get("status"));
        assertEquals("ok", byUri.get("peer").get("status"));
        Map<String, Object> dead = byUri.get(deadUri);
        assertEquals("error", dead.get("status"));
        // The dead node shows up as an entry carrying the connection error, while the other nodes
        // still report ok.
        assertTrue(dead.toString(), dead.get("messages").toString().contains("Connection refused"));
    }

    static void ownJob(String id, String uri) throws Exception {
        // Stores the owner URI as a quoted JSON string, UTF-8 encoded, under the job's id.
        curator.create().creatingParentsIfNeeded().forPath("/lucid/stateful-jobs/connectors/" + id,
                ("\"" + uri + "\"").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aJobCallGoesToTheNodeOwningTheJobAndRunsLocallyOtherwise() throws Exception {
        // The owner is the peer's system URI with its path swapped to connectors.
        ownJob("job1", peerUri.replace("/system", "/connectors"));
        ownJob("job2", TestService.baseUri() + "/connectors");
        // Waits until the routed call reaches the peer and gets 200.
        TestService.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return TestService.target("connectors/jobs/job1").request().get().getStatus() == 200;
            }
        });
        Map<String, Object> job = TestService.json(TestService.target("connectors/jobs/job1"));
        assertEquals("remote=true", job.get("type"));
        assertEquals("job1", job.get("id"));
        // owned by this node, and owned by nobody: the local resource answers (no such job: 204)
        assertEquals(204, TestService.target("connectors/jobs/job2").request().get().getStatus());
        assertEquals(204, TestService.target("connectors/jobs/job3").request().get().getStatus());
    }

    @Test
    public void aLocalCallThatFailsRunsOnceAndItsErrorReachesTheCaller() {
        // invokeMaybe always returns absent, and the test expects the intercepted method to then
        // run here; the null collaborators are not used on that path.
        final AbstractStatefulDispatcher local = new AbstractStatefulDispatcher(null, null, null, null, new Request(null, null), null) {
            protected Optional<Object> invokeMaybe(StatefulDispatchContext dispatchContext) {
                return Optional.absent();
            }
        };
        Flaky flaky = intercepted(Flaky.class, local);
        try {
            flaky.run("j1");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("no job j1", e.getMessage());
        }
        // One run only: after the dispatcher declines, the failure is not retried.
        assertEquals(1, flaky.runs);
    }

    @Test
    public void withNoOtherNodeAHeaderTheLocalCallSetKeepsEveryValue() throws Exception {
        Injector service = TestService.injector();
        // Real client and instance factory from the service, with nulls for the rest; no other
        // node is registered for "steps".
        Steps steps = intercepted(Steps.class, new BroadcastingStatefulDispatcher(service.getInstance(ClientComponent.class), null,
                service.getInstance(ServiceInstanceFactory.class), null, null, new Request(null, null), Steps.RESPONSE));
        assertEquals("walked", steps.walk());
        // Both X-Step values must remain, in order, rather than the second replacing the first.
        assertEquals(Arrays.asList("one", "two"), new ArrayList<>(Steps.RESPONSE.getHeaders("X-Step")));
    }
}
