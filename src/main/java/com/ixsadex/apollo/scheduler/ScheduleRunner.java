package com.ixsadex.apollo.scheduler;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.impl.HttpCall;
import com.ixsadex.apollo.call.impl.ServiceCall;
import com.ixsadex.apollo.call.impl.SolrPayloadRequest;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the schedules on this node: an active schedule first at its startTime (when that is past, at the next due time
 * from now, with no catching up), then every repeatCount repeatUnits, never after its endTime. A run carries out the
 * schedule's CallParams: solr://collection/path as a SolrPayloadRequest to that collection, http(s):// as an
 * HttpCall and any other uri as a ServiceCall. Each outcome is logged; a failing run does not stop the later ones.
 */
@AutoBindSingleton
@Singleton
public class ScheduleRunner {
    private static final Logger LOG = LoggerFactory.getLogger(ScheduleRunner.class);

    private final ScheduledRunnableComponent scheduler;
    private final SearchClusterComponent searchClusterComponent;
    private final ClientComponent clientComponent;

    @Inject
    public ScheduleRunner(ScheduledRunnableComponent scheduler, SearchClusterComponent searchClusterComponent, ClientComponent clientComponent) {
        this.scheduler = scheduler;
        this.searchClusterComponent = searchClusterComponent;
        this.clientComponent = clientComponent;
    }

    @WhenReady
    public void init(SchedulerStore store) {
        for (String id : store.listItems(new HashMap<String, Object>())) {
            try {
                ItemReadStore.ItemAndVersion<Schedule> schedule = store.getItem(id);
                if (schedule.isPresent()) {
                    schedule(schedule.get(), new Date());
                }
            } catch (RuntimeException e) {
                // one schedule that cannot run keeps none of the others from running
                LOG.warn("Schedule '" + id + "' cannot run", e);
            }
        }
    }

    public void schedule(Schedule schedule) {
        schedule(schedule, new Date());
    }

    private void schedule(final Schedule schedule, Date from) {
        final Date next = schedule.active ? nextRun(schedule, from) : null;
        if (next == null) {
            return;
        }
        scheduler.scheduleOnce("schedule:" + schedule.id, new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.info("Schedule '{}' ran {}: status {}", schedule.id, schedule.callParams, call(schedule.callParams));
                } catch (Exception e) {
                    LOG.warn("Schedule '" + schedule.id + "' failed to run " + schedule.callParams, e);
                }
                schedule(schedule, new Date(Math.max(System.currentTimeMillis(), next.getTime() + 1)));
            }
        }, next.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * The first due time at or after from, or null when that is after the end time.
     */
    static Date nextRun(Schedule schedule, Date from) {
        ChronoUnit unit = ChronoUnit.valueOf(schedule.repeatUnit + "S");
        ZonedDateTime start = ZonedDateTime.ofInstant(schedule.startTime.toInstant(), ZoneId.systemDefault());
        ZonedDateTime at = ZonedDateTime.ofInstant(from.toInstant(), ZoneId.systemDefault());
        long steps = start.isBefore(at) ? unit.between(start, at) / schedule.repeatCount * schedule.repeatCount : 0;
        ZonedDateTime next = start.plus(steps, unit);
        if (next.isBefore(at)) {
            next = start.plus(steps + schedule.repeatCount, unit);
        }
        Date due = Date.from(next.toInstant());
        return schedule.endTime != null && due.after(schedule.endTime) ? null : due;
    }

    /**
     * Sends the call; answers the status of its answer.
     */
    private Object call(CallParams params) throws Exception {
        URI uri = URI.create(params.uri);
        if ("solr".equals(uri.getScheme())) {
            SolrPayloadRequest request = new SolrPayloadRequest();
            request.setPath(uri.getPath());
            if (params.queryParams != null) {
                for (Map.Entry<String, String> param : params.queryParams.entrySet()) {
                    ((ModifiableSolrParams) request.getParams()).add(param.getKey(), param.getValue());
                }
            }
            return searchClusterComponent.getSolrServer(uri.getAuthority()).request(request).findRecursive("responseHeader", "status");
        }
        Call call = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme())
                ? new HttpCall(clientComponent.getJerseyClient(), params) : new ServiceCall(clientComponent.getJerseyClient(), params);
        try {
            return call.execute().get("status");
        } finally {
            call.close();
        }
    }
}
