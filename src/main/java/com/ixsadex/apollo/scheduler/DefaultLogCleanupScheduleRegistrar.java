/*
 * Registers one default schedule that deletes old log documents. The base registrar later looks
 * the schedule up by its id and adds it only if the schedule store has none with that id.
 */
package com.ixsadex.apollo.scheduler;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;
import com.ixsadex.apollo.component.SolrLoggingComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AutoBindSingleton
public class DefaultLogCleanupScheduleRegistrar extends AbstractDefaultScheduleRegistrar {
    @Inject
    public DefaultLogCleanupScheduleRegistrar(SchedulerStore schedulerStore, CuratorComponent curatorComponent, ScheduledRunnableComponent scheduledRunnableComponent) {
        super(schedulerStore, curatorComponent, scheduledRunnableComponent);
    }

    /**
     * Delegates to the base init, which schedules the delayed registration that runs under the
     * ZooKeeper lock.
     */
    @WhenReady
    public void init(SchedulerClientResource schedulerClientResource, SolrLoggingComponent solrLoggingComponent) {
        super.init(schedulerClientResource);
    }

    @Override
    protected List<Schedule> getSchedulesToRegister() {
        return Collections.singletonList(getLogCleanupSchedule());
    }

    protected Schedule getLogCleanupSchedule() {
        String monthly = "30DAYS";
        Map<String, String> queryParams = new HashMap<>();
        // Sends a delete-by-query as the request body of a GET to the logs collection's update
        // handler. It removes documents whose timestamp_dt is more than 30 days before the moment
        // the query runs and asks for a JSON response.
        queryParams.put("stream.body", "<delete><query>timestamp_dt:[* TO NOW-" + monthly + "]</query></delete>");
        queryParams.put("wt", "json");
        CallParams callParams = new CallParams("solr://" + getLogsCollectionName() + "/update", CallMethod.GET, queryParams, null, null);
        // The registrar checks the id delete-old-logs, so an existing schedule with this id is
        // left untouched even if its settings differ.
        return new Schedule("delete-old-logs", "system", getClass().getSimpleName(), new Date(), new Date(), null, "MONTH", 1, true, callParams);
    }

    private String getLogsCollectionName() {
        return "logs";
    }
}
