package com.ixsadex.apollo;

import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.StubSolr;
import com.ixsadex.apollo.service.ApolloGuiceContextListener;

import java.net.ServerSocket;
import java.util.EnumSet;
import java.util.concurrent.Callable;

import javax.servlet.DispatcherType;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The web service as web.xml deploys it (GuiceFilter on /*, ApolloGuiceContextListener), in a
 * Jetty on a free port, against the test ZooKeeper and the stub Solr. One per test JVM: surefire
 * gives every test class its own JVM.
 */
public final class TestService {
    private static String baseUri;
    private static ApolloGuiceContextListener listener;
    private static final Client CLIENT = ClientBuilder.newClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static synchronized String baseUri() throws Exception {
        if (baseUri == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            System.setProperty(ConfigurationComponent.SOLR_ZK_CONNECT, StubSolr.zkHost());
            System.setProperty("com.ixsadex.apollo.app.hostname", "localhost");
            System.setProperty("com.ixsadex.apollo.app.port", String.valueOf(port));
            TestZooKeeper.connectString();
            Server server = new Server(port);
            ServletContextHandler context = new ServletContextHandler(server, "/");
            listener = new ApolloGuiceContextListener();
            context.addEventListener(listener);
            context.addFilter(GuiceFilter.class, "/*", EnumSet.allOf(DispatcherType.class));
            context.addServlet(DefaultServlet.class, "/");
            server.start();
            baseUri = "http://localhost:" + port + "/v1";
            long deadline = System.currentTimeMillis() + 120000;
            while (!CLIENT.target(baseUri).path("system/status").request().get(String.class).contains("\"ok\"")) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("The service did not become ready");
                }
                Thread.sleep(200);
            }
        }
        return baseUri;
    }

    /** The service's injector (its components, event bus). */
    public static Injector injector() throws Exception {
        baseUri();
        return listener.getInjector();
    }

    public static WebTarget target(String path) throws Exception {
        return CLIENT.target(baseUri()).path(path);
    }

    /** The JSON answer of a GET of the target, as maps, lists and values. */
    @SuppressWarnings("unchecked")
    public static <T> T json(WebTarget target) throws Exception {
        return (T) MAPPER.readValue(target.request().get(String.class), Object.class);
    }

    @SuppressWarnings("unchecked")
    public static <T> T json(String text) throws Exception {
        return (T) MAPPER.readValue(text, Object.class);
    }

    /** Waits up to a minute for the condition (changes reach the service through ZooKeeper watches). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(200);
        }
    }

    private TestService() {
    }
}
