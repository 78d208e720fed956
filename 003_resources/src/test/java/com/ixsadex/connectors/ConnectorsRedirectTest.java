package com.ixsadex.connectors;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.TestZooKeeper;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.resources.ConnectorsResourceTest;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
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
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson1.Jackson1Feature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.Test;

/**
 * Calls for a job go to the node the job store names for it. The other node is a small JAX-RS
 * endpoint in its own Jetty, registered in ZooKeeper as a connectors service (outside the packages
 * the service scans for resources).
 */
public class ConnectorsRedirectTest {

  @Path("/connectors/jobs/{id}")
  public static class OtherNode {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> getJobStatus(@PathParam("id") String id) {
      Map<String, Object> status = new HashMap<String, Object>();
      status.put("id", id);
      status.put("state", "running");
      status.put("connector", "elsewhere");
      return status;
    }
  }

  @Test
  public void aJobsStatusComesFromTheNodeThatRunsIt() throws Exception {
    ConnectorsResourceTest.call(204, "GET", "connectors/jobs/remote1", null);
    Server jetty = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(OtherNode.class, Jackson1Feature.class))), "/v1/*");
    jetty.setHandler(context);
    try (CuratorFramework zk = CuratorFrameworkFactory.builder().connectString(TestZooKeeper.connectString()).namespace("lucid")
        .retryPolicy(new RetryOneTime(100)).build()) {
      jetty.start();
      zk.start();
      ServiceDiscovery<ResourceDescriptor> registry = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class).client(zk).basePath("/services").build();
      registry.start();
      ServiceInstance<ResourceDescriptor> node = ServiceInstance.<ResourceDescriptor>builder().name(Version.getServiceNameWithVersion("connectors"))
          .address("localhost").port(((ServerConnector) jetty.getConnectors()[0]).getLocalPort())
          .uriSpec(new UriSpec("{scheme}://{address}:{port}/v1/connectors")).build();
      registry.registerService(node);
      // what POST jobs/remote1 writes on the node that starts the job
      zk.create().creatingParentsIfNeeded().forPath("/stateful-jobs/connectors/remote1", ("\"" + node.buildUriSpec() + "\"").getBytes("UTF-8"));

      Map<String, Object> status = ConnectorsResourceTest.map(ConnectorsResourceTest.call(200, "GET", "connectors/jobs/remote1", null));
      assertEquals("elsewhere", status.get("connector"));
      assertEquals("running", status.get("state"));
      registry.close();
    } finally {
      jetty.stop();
    }
  }
}
