/*
 * Runs the command-line Guice context on an in-process ZooKeeper, one server shared by both tests.
 * The tests check that init, start and close connect and disconnect its Curator client under its
 * namespace. They also check that the aggregation store seeds the sessionize aggregation only when
 * none is stored. Each context runs the same init, start, close sequence, and the second test
 * starts two contexts in turn on the same data.
 */
package com.ixsadex.apollo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.service.aggregation.AggregationStore;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line Guice context on a real ZooKeeper, with @WhenReady methods run as at start.
 */
public class CLIGuiceContextTest {
    /**
     * Kept open across both tests, so a znode written by one is still there for the other.
     */
    private static TestingServer server;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        // TestingServer starts at once on a free port.
        server = new TestingServer();
        // the CLI context never installs its configuration, so the connect string comes from Archaius' default one
        System.setProperty(CuratorComponent.ZK_CONNECT, server.getConnectString());
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        server.close();
    }

    /** The store's @WhenReady init runs off the bus once its Curator client is ready; until then reads fail. */
    private static AggregationType readSessionize(AggregationStore store) throws InterruptedException {
        // Tries up to 101 times, 100 ms apart, which gives the store about 10 s to become ready.
        for (int i = 0; ; i++) {
            try {
                return store.getItem(AggregationStore.SESSIONIZE).get();
            } catch (RuntimeException e) {
                // After the last attempt the read's own exception is rethrown, so the failure
                // shows its real cause.
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void initStartAndCloseOnZooKeeper() throws Exception {
        CLIGuiceContext context = new CLIGuiceContext();
        Injector injector = context.init();
        context.start();
        CuratorFramework curator = injector.getInstance(CuratorComponent.class).get();
        // A create that succeeds proves the client can write; the znode lives under the client's
        // namespace.
        curator.create().forPath("/cli", "ok".getBytes(StandardCharsets.UTF_8));
        assertEquals("lucid", curator.getNamespace());
        assertTrue(curator.getZookeeperClient().isConnected());
        context.close();
        // The message names the client state in case it is still connected.
        assertTrue(curator.getState().name(), !curator.getZookeeperClient().isConnected());
    }

    @Test
    public void aggregationStoreSeedsSessionizeOnceAndKeepsAnEditedCopy() throws Exception {
        CLIGuiceContext context = new CLIGuiceContext();
        Injector injector = context.init();
        context.start();
        AggregationStore store = injector.getInstance(AggregationStore.class);
        AggregationType seeded = readSessionize(store);
        // The seeded sessionize aggregation groups by user_id_s and is stored at
        // /aggregations/sessionize.
        assertEquals("[user_id_s]", String.valueOf(seeded.groupingFields));
        assertNotNull(injector.getInstance(CuratorComponent.class).get().checkExists().forPath("/aggregations/sessionize"));

        // The edited copy is written back before the context closes, so it is what the second
        // context finds in ZooKeeper.
        seeded.sort = "edited asc";
        store.putItem(AggregationStore.SESSIONIZE, seeded);
        context.close();

        context = new CLIGuiceContext();
        injector = context.init();
        context.start();
        store = injector.getInstance(AggregationStore.class);
        // The second start keeps the edited sort instead of reseeding, so seeding happens only
        // when the item is absent.
        assertEquals("edited asc", readSessionize(store).sort);
        context.close();
    }
}
