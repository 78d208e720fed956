/*
 * Handles POST /scheduler/schedules: the schedule is checked for an id, then stored in
 * SchedulerStore under that id, and only after the store accepts it is it handed to
 * ScheduleRunner. Store failures become RESTErrors, which reach the caller as HTTP statuses.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.ItemStoreException;
import com.ixsadex.apollo.scheduler.ScheduleRunner;
import com.ixsadex.apollo.scheduler.SchedulerStore;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The 'scheduler' service: keeps the schedules in SchedulerStore; ScheduleRunner runs them.
 */
@ServiceName("scheduler")
@Path("/scheduler")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SchedulerResource extends AbstractResource implements SchedulerClientResource {

  private final SchedulerStore schedulerStore;
  private final ScheduleRunner scheduleRunner;

  @Inject
  public SchedulerResource(SchedulerStore schedulerStore, ScheduleRunner scheduleRunner, ServiceInstanceFactory serviceInstanceFactory) {
    super(serviceInstanceFactory);
    this.schedulerStore = schedulerStore;
    this.scheduleRunner = scheduleRunner;
  }

  @Override
  @POST
  @Path("schedules")
  public Schedule addSchedule(Schedule schedule) throws RESTError {
    // A missing body or a missing id answers 400 before the store is touched.
    if (schedule == null || schedule.id == null) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "A schedule needs an id");
    }
    try {
      // The schedule's id is also its key in the store.
      schedulerStore.putItem(schedule.id, schedule, -1, true);
    } catch (ItemStoreException.ItemAlreadyExistsException e) {
      // This clause comes before the general ItemStoreException, so the already-exists failure
      // answers 409 Conflict rather than 500.
      throw new RESTError(Response.Status.CONFLICT, Errors.General, e);
    } catch (ItemStoreException e) {
      // Any other store failure answers 500 with the ZooKeeper error type, and the schedule is not
      // run.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, e);
    }
    // Reached only when the store call succeeded, so a rejected schedule is never handed to the
    // runner; the request's own object is returned as the response.
    scheduleRunner.schedule(schedule);
    return schedule;
  }
}
