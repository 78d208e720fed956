/*
 * Exercises ItemStore against the test ZooKeeper with a small Jackson-serialised Thing, checking
 * versioned create, update and delete and the item listing. One client and one store are shared by
 * every test in the class; start creates them and stop closes the client. The tests use distinct
 * keys ("a" in one, "b" and "c" in the other) so that neither disturbs the other's items,
 * whichever order JUnit runs them in.
 */
package com.ixsadex.apollo.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.TestZooKeeper;
import com.ixsadex.apollo.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryOneTime;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ItemStoreTest {
    public static class Thing {
        public String name;

        /**
         * Jackson needs the public no-argument constructor and the public field to rebuild a Thing
         * when reading it back.
         */
        public Thing() {
        }

        Thing(String name) {
            this.name = name;
        }
    }

    private static CuratorFramework client;
    private static ItemStore<Thing> store;

    @BeforeClass
    public static void start() throws Exception {
        client = ApolloCuratorFrameworkFactory.newClient(TestZooKeeper.connectString(), new RetryOneTime(100));
        client.start();
        ObjectMapper mapper = ObjectMapperFactory.create();
        // Items are kept under /item-store-test, and the Jackson reader and writer convert a Thing
        // to stored bytes and back.
        store = new ItemStore<>(client, new MetricRegistry(), "/item-store-test",
                                ItemReaders.newJacksonReader(mapper, Thing.class), ItemWriters.newJacksonWriter(mapper, Thing.class));
    }

    @AfterClass
    public static void stop() {
        client.close();
    }

    @Test
    public void createAndUpdateFollowVersions() {
        // With the create flag set, the first put of "a" returns version 0, and a second create
        // under the same key must fail with ItemAlreadyExistsException.
        assertEquals(0, store.putItem("a", new Thing("one"), -1, true));
        try {
            store.putItem("a", new Thing("again"), -1, true);
            fail("created twice");
        } catch (ItemStoreException.ItemAlreadyExistsException expected) {
        }
        // an existing item is updated, from the version given
        assertEquals(1, store.putItem("a", new Thing("two"), 0));
        try {
            // The update just made moved "a" from version 0 to 1, so version 0 is now stale and
            // the store must refuse with ItemVersionException.
            store.putItem("a", new Thing("stale"), 0);
            fail("updated from a stale version");
        } catch (ItemStoreException.ItemVersionException expected) {
        }
        ItemReadStore.ItemAndVersion<Thing> read = store.getItem("a");
        assertEquals("two", read.get().name);
        assertEquals(1, read.getVersion());
    }

    @Test
    public void deleteAndList() {
        store.putItem("b", new Thing("b"));
        store.putItem("c", new Thing("c"));
        // containsAll rather than equality, because the shared store may also still hold "a" from
        // the other test.
        assertTrue(new HashSet<>(store.listItems(new HashMap<String, Object>())).containsAll(Arrays.asList("b", "c")));
        try {
            // Version 5 does not match the version "b" has, so the delete is refused and "b"
            // stays.
            store.deleteItem("b", 5);
            fail("deleted with a wrong version");
        } catch (ItemStoreException.ItemVersionException expected) {
        }
        // A delete without a version succeeds once, then returns false because nothing is left to
        // delete; get and list must agree that "b" is gone.
        assertTrue(store.deleteItem("b"));
        assertFalse(store.deleteItem("b"));
        assertFalse(store.getItem("b").isPresent());
        assertFalse(store.listItems(new HashMap<String, Object>()).contains("b"));
    }
}
