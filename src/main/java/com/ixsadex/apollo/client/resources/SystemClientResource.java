/*
 * JAX-RS client interface for the system service, registered under "system". It reads one named
 * metric as a MetricResponse. Unlike most siblings, it declares no @Consumes and no RESTError.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.resources.MetricResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("system")
@Path("/system")
public interface SystemClientResource extends StatusClientResource {
    /**
     * The name is part of the path. Every query parameter is a boxed type or String with no
     * default, so any of them can be sent as null, meaning absent.
     */
    @GET
    @Path("metric/{name}")
    @Produces({MediaType.APPLICATION_JSON})
    MetricResponse getSingleMetric(@PathParam("name") String name,
                                   @QueryParam("pretty") Boolean pretty,
                                   @QueryParam("rateUnit") String rateUnitString,
                                   @QueryParam("durationUnit") String durationUnitString,
                                   @QueryParam("showSamples") Boolean showSamples);
}
