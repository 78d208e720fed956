/*
 * Checks that the running service registers the monthly "delete-old-logs" schedule in the
 * scheduler store, and that a second registrar start leaves the existing schedule alone. The store
 * is opened once on the test ZooKeeper's Curator client and shared by both tests. The second test
 * swaps the scheduler client for a call-counting proxy and the delay scheduler for an immediate
 * one.
 */
package com.ixsadex.apollo.scheduler;

import static org.junit.Assert.*;

import com.google.inject.Injector;
import com.ixsadex.apollo.TestService;
import com.ixsadex.apollo.TestZooKeeper;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultLogCleanupScheduleRegistrarTest {
    /**
     * Shared by both tests; set in start before either runs.
     */
    private static CuratorComponent curator;
    private static SchedulerStore store;

    @BeforeClass
    public static void start() throws Exception {
        // Called for its effect on the shared test service, which must be up for the schedule to
        // appear; the returned URI is unused.
        TestService.baseUri();
        Injector injector = TestZooKeeper.injector();
        curator = injector.getInstance(CuratorComponent.class);
        store = injector.getInstance(SchedulerStore.class);
        // The store must be initialised with the Curator client before getItem is called.
        store.init(curator);
    }

    /** The service registers it a minute after it is ready. */
    private static ItemReadStore.ItemAndVersion<Schedule> awaitSchedule() throws Exception {
        // Polls every 500 ms for up to 90 s, since registration happens a minute after the service
        // is ready.
        long deadline = System.currentTimeMillis() + 90000;
        ItemReadStore.ItemAndVersion<Schedule> item;
        while (!(item = store.getItem("delete-old-logs")).isPresent()) {
            assertTrue("no schedule 'delete-old-logs' after 90 s", System.currentTimeMillis() < deadline);
            Thread.sleep(500);
        }
        return item;
    }

    @Test
    public void theServiceRegistersTheLogCleanUpSchedule() throws Exception {
        ItemReadStore.ItemAndVersion<Schedule> item = awaitSchedule();
        Schedule schedule = item.get();
        // Version 0 means the item was written once and not updated since.
        assertEquals(0, item.getVersion());
        assertEquals("MONTH", schedule.repeatUnit);
        assertEquals("solr://logs/update", schedule.callParams.uri);
        assertEquals(CallMethod.GET, schedule.callParams.method);
        // Deletes the logs documents whose timestamp is over 30 days old.
        assertEquals("<delete><query>timestamp_dt:[* TO NOW-30DAYS]</query></delete>", schedule.callParams.queryParams.get("stream.body"));
    }

    @Test
    public void anotherStartSkipsTheExistingSchedule() throws Exception {
        awaitSchedule();
        final AtomicInteger calls = new AtomicInteger();
        // A proxy that counts every call on the client and returns null, so any attempt to create
        // a schedule shows up in calls.
        SchedulerClientResource scheduler = (SchedulerClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SchedulerClientResource.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.incrementAndGet();
                        return null;
                    }
                });
        // Runs a scheduled task at once on the calling thread instead of after its delay, so the
        // registrar's work has finished when init returns.
        ScheduledRunnableComponent now = new ScheduledRunnableComponent() {
            @Override
            public synchronized void scheduleOnce(String name, Runnable task, long delay, TimeUnit unit) {
                task.run();
            }
        };
        new DefaultLogCleanupScheduleRegistrar(store, curator, now).init(scheduler, null);
        // No client call means the registrar found the existing schedule and did not register it
        // again.
        assertEquals(0, calls.get());
    }
}
