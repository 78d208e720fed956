/*
 * Keeps Schedule items under the /schedules path of the item store, reading and writing them as
 * JSON through the injected Jackson mapper. The default schedule registrars look up schedule ids
 * here before adding one.
 */
package com.ixsadex.apollo.scheduler;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

@AutoBindSingleton
@Singleton
public class SchedulerStore extends ItemStore<Schedule> {
    @Inject
    public SchedulerStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, "/schedules", ItemReaders.newJacksonReader(mapper, Schedule.class), ItemWriters.newJacksonWriter(mapper, Schedule.class));
    }
}
