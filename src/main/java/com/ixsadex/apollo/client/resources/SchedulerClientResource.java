/*
 * JAX-RS client interface for the scheduler service, registered under "scheduler". It creates
 * schedules and inherits the status call.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Schedule;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("scheduler")
@Path("/scheduler")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface SchedulerClientResource extends StatusClientResource {
    /**
     * POSTs the schedule as JSON and returns the Schedule object the service sends back.
     */
    @POST
    @Path("schedules")
    Schedule addSchedule(Schedule schedule) throws RESTError;
}
