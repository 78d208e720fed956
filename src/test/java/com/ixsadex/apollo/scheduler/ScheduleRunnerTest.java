/*
 * Adds schedules through the scheduler service and waits for their calls to take effect, one on
 * Solr and one on the service's own HTTP API. It also checks the next-run calculation of
 * ScheduleRunner on fixed local dates.
 */
package com.ixsadex.apollo.scheduler;

import static com.ixsadex.apollo.TestService.await;
import static com.ixsadex.apollo.TestService.target;
import static org.junit.Assert.*;

import com.ixsadex.apollo.TestService;
import com.ixsadex.apollo.common.models.Schedule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.ws.rs.client.Entity;

import org.junit.Test;

public class ScheduleRunnerTest {

    /** Adds a schedule through the scheduler service, due in a second and then every minute. */
    private static void addSchedule(String id, String callParams) throws Exception {
        // Built by string concatenation, so id and callParams must already be valid JSON;
        // callParams is inserted raw.
        String schedule = "{\"id\":\"" + id + "\",\"startTime\":" + (System.currentTimeMillis() + 1000)
                + ",\"repeatUnit\":\"MINUTE\",\"repeatCount\":1,\"active\":true,\"callParams\":" + callParams + "}";
        assertEquals(200, target("scheduler/schedules").request().post(Entity.json(schedule)).getStatus());
    }

    private static int numFound(String query) throws Exception {
        String found = target("solr/logs/select").queryParam("q", query).queryParam("wt", "json").request().get(String.class);
        // Any count other than zero gives 1, so this only tells found from not found.
        return found.contains("\"numFound\":0") ? 0 : 1;
    }

    @Test
    public void aSolrScheduleDeletesTheMatchingDocuments() throws Exception {
        // nanoTime makes the id unique, so earlier runs' documents do not affect the count.
        final String id = "scheduled-" + System.nanoTime();
        // Committed at once so that the count check that follows sees the document.
        target("solr/logs/update").queryParam("commit", true).request().post(Entity.json("[{\"id\":\"" + id + "\"}]"));
        assertEquals(1, numFound("id:" + id));
        addSchedule(id, "{\"uri\":\"solr://logs/update\",\"method\":\"GET\",\"queryParams\":"
                + "{\"stream.body\":\"<delete><query>id:" + id + "</query></delete>\",\"commit\":\"true\"}}");
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return numFound("id:" + id) == 0;
            }
        });
    }

    @Test
    public void anHttpScheduleCallsTheService() throws Exception {
        final String key = "com.ixsadex.test.scheduled" + System.nanoTime();
        // The schedule PUTs the entity as the value of a fresh configuration key on this service;
        // the await ends once reading the key returns it.
        addSchedule(key, "{\"uri\":\"" + TestService.baseUri() + "/configurations/" + key + "\",\"method\":\"PUT\","
                + "\"headers\":{\"Content-Type\":\"application/json\"},\"entity\":\"set-by-schedule\"}");
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return target("configurations/" + key).request().get().readEntity(String.class).equals("set-by-schedule");
            }
        });
    }

    private static Date at(String time) throws Exception {
        // Parsed in the JVM's default time zone, which is fine because every date is compared with
        // dates made the same way.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
    }

    @Test
    public void theNextRunIsTheFirstDueTimeFromNowAndNoneAfterTheEnd() throws Exception {
        // The schedule starts 2026-01-31 10:00 with an interval of 2 months, so it is due on Jan
        // 31, Mar 31, May 31, Jul 31, then Sep 30, as September has no 31st.
        Schedule schedule = new Schedule("s", null, null, null, at("2026-01-31 10:00"), null, "MONTH", 2, true, null);
        // Before the start, the next run is the start itself.
        assertEquals(at("2026-01-31 10:00"), ScheduleRunner.nextRun(schedule, at("2025-06-01 00:00")));
        // One minute after the Mar 31 run, the next run is May 31.
        assertEquals(at("2026-05-31 10:00"), ScheduleRunner.nextRun(schedule, at("2026-03-31 10:01")));
        assertEquals(at("2026-09-30 10:00"), ScheduleRunner.nextRun(schedule, at("2026-07-31 10:01")));
        schedule.repeatUnit = "HOUR";
        schedule.endTime = at("2026-01-31 23:59");
        // Every 2 hours from 10:00 gives 20:00 and then 22:00, the first due time after 20:30.
        assertEquals(at("2026-01-31 22:00"), ScheduleRunner.nextRun(schedule, at("2026-01-31 20:30")));
        // After 22:30 the next due time would be 00:00 the next day, past the 23:59 end, so there
        // is none.
        assertNull(ScheduleRunner.nextRun(schedule, at("2026-01-31 22:30")));
    }
}
