package com.ixsadex.apollo.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.ixsadex.apollo.TestZooKeeper;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;

import java.util.Collections;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class HistoryStoreTest {
    private static HistoryStore store;

    @BeforeClass
    public static void start() throws Exception {
        Injector injector = TestZooKeeper.injector();
        store = injector.getInstance(HistoryStore.class);
        store.init(injector.getInstance(CuratorComponent.class));
    }

    private static HistoryEvent event(String action) {
        return new HistoryEvent(new Date(1000), new Date(2000), "svc", action, "ok", null, null);
    }

    @Test
    public void serviceAndItemHistoriesAreKeptApart() throws Throwable {
        store.addServiceHistory("svc", event("start"));
        store.addServiceHistory("svc", event("shutdown"));
        HistoryEvent set = event("setProperty");
        set.addDetail("key", "value");
        store.addItemHistory("svc", "key", set);

        History history = store.getServiceHistory("svc");
        assertEquals(2, history.getEvents().size());
        assertEquals("shutdown", history.getEvents().get(1).action);
        assertEquals(new Date(2000), history.getEvents().get(1).end);
        assertTrue(store.listAllServiceHistory().contains("svc"));
        assertEquals(Collections.singletonList("key"), store.listAllItemHistory("svc"));

        store.clearServiceHistory("svc");
        assertTrue(store.getServiceHistory("svc").getEvents().isEmpty());
        History item = store.getItemHistory("svc", "key");
        assertEquals("value", item.getEvents().get(0).details.get("key"));

        store.clearItemHistory("svc", "key");
        assertTrue(store.getItemHistory("svc", "key").getEvents().isEmpty());
        assertTrue(store.listAllItemHistory("svc").isEmpty());
    }

    @Test
    public void clearAllRemovesOnlyItsKind() throws Throwable {
        store.addServiceHistory("other", event("start"));
        store.addItemHistory("other", "a", event("set"));
        store.addItemHistory("other", "b", event("set"));

        store.clearAllItemHistory("other");
        assertTrue(store.listAllItemHistory("other").isEmpty());
        assertEquals(1, store.getServiceHistory("other").getEvents().size());

        store.addItemHistory("other", "a", event("set"));
        store.clearAllServiceHistory();
        assertTrue(store.listAllServiceHistory().isEmpty());
        assertFalse(store.getItemHistory("other", "a").getEvents().isEmpty());
    }

    @Test
    public void historyKeepsTheLatestEvents() {
        History history = new History();
        for (int i = 0; i <= History.MAX_EVENTS; i++) {
            history.add(event(String.valueOf(i)));
        }
        assertEquals(History.MAX_EVENTS, history.getEvents().size());
        assertEquals("1", history.getEvents().get(0).action);
    }
}
