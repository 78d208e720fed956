/*
 * JAX-RS client interface for the introspection service, registered under "introspect". It
 * describes services as ResourceDescriptor objects, either one by name or all of them keyed by
 * name. Unlike most sibling interfaces, it declares no @Consumes.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@ServiceName("introspect")
@Path("/introspect")
public interface IntrospectionClientResource extends StatusClientResource {
    @GET
    @Path("{service}")
    @Produces("application/json")
    ResourceDescriptor getServiceInstance(@PathParam("service") String service) throws RESTError;

    @GET
    @Produces("application/json")
    Map<String, ResourceDescriptor> listServices(@QueryParam("local") @DefaultValue("false") Boolean local) throws RESTError;
}
