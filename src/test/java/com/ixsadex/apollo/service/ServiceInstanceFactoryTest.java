/*
 * Checks how ServiceInstanceFactory turns a resource class into a discovery registration. The name
 * comes from @ServiceName, the URI is this node's host and port plus the "/api" context path and
 * "/v1", and the payload describes each resource method. It also covers a @Path inherited from an
 * interface, and the errors for a class missing either annotation.
 */
package com.ixsadex.apollo.service;

import com.ixsadex.apollo.TestZooKeeper;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor.ParamNameAndClass;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.resources.ConfigurationResource;
import com.ixsadex.apollo.resources.SystemResource;

import java.util.Arrays;
import java.util.Collections;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.apache.curator.x.discovery.ServiceInstance;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The discovery registration of a resource: name, URI and the descriptor of its methods. */
public class ServiceInstanceFactoryTest {

    @ServiceName("noPath")
    public static class NoPath {
    }

    @Path("/unnamed")
    public static class Unnamed {
    }

    @Path("/byInterface")
    public interface ByInterface {
        @GET
        String get();
    }

    @ServiceName("byInterface")
    public static class ByInterfaceResource implements ByInterface {
        public String get() {
            return "";
        }
    }

    @Test
    public void registrationDescribesEveryMethodUnderTheContextPath() throws Exception {
        ConfigurationComponent config = TestZooKeeper.injector().getInstance(ConfigurationComponent.class);
        // "/api" is the context path placed before every resource URI.
        ServiceInstanceFactory factory = new ServiceInstanceFactory(config, "/api");
        // The registration's base URI is built from the configured host name and port.
        String node = "http://" + config.getAppHostname() + ":" + config.getAppPort();

        ServiceInstance<ResourceDescriptor> system = factory.create(SystemResource.class);
        // The registration name is the resource's service name with a "-v1" suffix.
        assertEquals("system-v1", system.getName());
        assertEquals(node + "/api/v1/system", system.buildUriSpec());
        assertEquals(node + "/api/v1/system", factory.getUri(SystemResource.class));
        ResourceDescriptor descriptor = system.getPayload();
        // The descriptor holds the class name, the full URI under the context path, and the bare
        // API prefix "/v1".
        assertEquals(Arrays.asList(SystemResource.class.getName(), "/api/v1/system", "/v1"),
                Arrays.asList(descriptor.name, descriptor.uri, descriptor.baseApiUri));
        // A method entry holds the path template, the Java method name, the HTTP verb, the path
        // parameters, the query parameters with their type names, and a flag that is false here
        // and true for setProperty.
        assertTrue(descriptor.methods.contains(new ResourceMethodDescriptor("/api/v1/system/metric/{name}", "getSingleMetric", "GET",
                Collections.singletonList(new ParamNameAndClass("name", "String")),
                Arrays.asList(new ParamNameAndClass("pretty", "Boolean"), new ParamNameAndClass("rateUnit", "String"),
                        new ParamNameAndClass("durationUnit", "String"), new ParamNameAndClass("showSamples", "Boolean")), false)));
        assertTrue(descriptor.methods.contains(new ResourceMethodDescriptor("/api/v1/system/status", "getStatus", "GET",
                Collections.<ParamNameAndClass>emptyList(), Collections.<ParamNameAndClass>emptyList(), false)));
        assertTrue(factory.create(ConfigurationResource.class).getPayload().methods.contains(new ResourceMethodDescriptor(
                "/api/v1/configurations/{key}", "setProperty", "PUT", Collections.singletonList(new ParamNameAndClass("key", "String")),
                Collections.<ParamNameAndClass>emptyList(), true)));

        // a resource whose @Path is on the interface it implements
        assertEquals(node + "/api/v1/byInterface", factory.create(ByInterfaceResource.class).buildUriSpec());
        // getUri gives the same URI as the registration, including for a @Path taken from the
        // interface.
        assertEquals(node + "/api/v1/byInterface", factory.getUri(ByInterfaceResource.class));

        try {
            factory.create(Unnamed.class);
            fail();
        } catch (Exception e) {
            // The missing name fails with this exact message.
            assertEquals("Missing required @ServiceName annotation on resource class " + Unnamed.class.getName(), e.getMessage());
        }
        try {
            factory.create(NoPath.class);
            fail();
        } catch (IllegalArgumentException e) {
            // The missing path fails with an IllegalArgumentException; only part of its message is
            // checked.
            assertTrue(e.getMessage().contains("not annotated with @Path"));
        }
    }
}
