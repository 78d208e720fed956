/*
 * Runs the Solr components against the Solr that StubSolr supplies, with the stores kept in the
 * test ZooKeeper. setUp wires them in a fixed order. Both stores are initialised with the Curator
 * component, then SearchClusterComponent is initialised from the cluster store, the default
 * cluster's client is fetched, and the shared "items" collection is created as Solr collection
 * solr_items. Each test works on that collection or registers its own. Document ids and tags carry
 * RUN, so documents left in a reused Solr never match this run's queries.
 */
package com.ixsadex.apollo.component;

import static org.junit.Assert.*;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.ixsadex.apollo.TestZooKeeper;
import com.ixsadex.apollo.call.impl.SolrPayloadRequest;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.startup.events.ReadyEvent;
import com.netflix.config.ConfigurationManager;

import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.cloud.SolrZkClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Solr components on the real Solr of stubs/solr (see StubSolr), with the platform's ZooKeeper from TestZooKeeper. */
public class SolrComponentsTest {
    /**
     * The start time in base 36, appended to ids, tags and field names so that each run's queries
     * match only its own data.
     */
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    static String solrZk;
    static SearchClusterStore store;
    static CollectionComponent collections;
    static SearchClusterComponent scc;
    static CollectionManager manager;
    static SolrCloudClient cloud;
    /**
     * Records the instance of each ReadyEvent posted on the bus, in order; the first one is
     * expected to wrap the default cluster's client.
     */
    static final CopyOnWriteArrayList<Object> ready = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void setUp() throws Throwable {
        // Either the ZooKeeper of an already running Solr or one StubSolr starts; it is fetched
        // before anything else needs it.
        solrZk = StubSolr.zkHost();
        final EventBus bus = new EventBus();
        bus.register(new Object() {
            @Subscribe
            public void on(ReadyEvent e) {
                ready.add(e.getInstance());
            }
        });
        // The child injector adds this bus, so the components it builds post their ReadyEvents
        // where the subscriber above records them.
        Injector injector = TestZooKeeper.injector().createChildInjector(new AbstractModule() {
            protected void configure() {
                bind(EventBus.class).toInstance(bus);
            }
        });
        CuratorComponent curator = injector.getInstance(CuratorComponent.class);
        // The Solr ZooKeeper address must be set before SearchClusterComponent is initialised; the
        // default cluster is expected to be stored with exactly this address.
        injector.getInstance(ConfigurationComponent.class).solrZkConnect = solrZk;
        store = injector.getInstance(SearchClusterStore.class);
        store.init(curator);
        collections = injector.getInstance(CollectionComponent.class);
        collections.init(curator);
        scc = injector.getInstance(SearchClusterComponent.class);
        scc.init(store);
        manager = injector.getInstance(CollectionManager.class);
        cloud = (SolrCloudClient) scc.getSolrClientForSearchCluster("default");
        // With the flag false, an existing Solr collection is accepted and registered (the second
        // part of the 409 test relies on this too), so setUp still works when solr_items survives
        // from an earlier run.
        manager.createCollection(collection("items", "solr_items", "default"), false);
    }

    @AfterClass
    public static void tearDown() {
        scc.shutdown();
    }

    static Collection collection(String id, String solrName, String cluster) {
        Collection c = new Collection(id, new Date(), cluster, 1000, null);
        c.solrParams.name = solrName;
        // One shard and one replica, because the stub runs a single live node and refuses a
        // replication factor of 2.
        c.solrParams.numShards = 1;
        c.solrParams.replicationFactor = 1;
        return c;
    }

    static long count(String tag) throws Exception {
        // Commits first so that documents added but not yet committed are counted too.
        cloud.getCloudSolrClient().commit("solr_items");
        return cloud.getCloudSolrClient().query("solr_items", new SolrQuery("tag_s:" + tag + RUN)).getResults().getNumFound();
    }

    static SolrInputDocument doc(String id, String tag) {
        SolrInputDocument d = new SolrInputDocument();
        d.addField("id", id + RUN);
        d.addField("tag_s", tag + RUN);
        return d;
    }

    @Test
    public void defaultClusterIsStoredAndAnnouncedOnceConnected() {
        assertEquals(solrZk, store.getItem("default").get().zkConnect);
        // The first ReadyEvent carried a DefaultSolrClient that wraps the very client returned for
        // the default cluster.
        assertSame(cloud, ((SearchClusterComponent.DefaultSolrClient) ready.get(0)).get());
    }

    @Test
    public void createdCollectionIsRegisteredAndAnExistingOneFollowsTheFlag() throws Throwable {
        assertTrue(cloud.hasCollection("solr_items"));
        assertEquals("solr_items", collections.getCollection("items").get().solrParams.name);
        try {
            // With the flag true, pointing a new id at an existing Solr collection is refused with
            // 409 and nothing is registered; the same call with false then registers it.
            manager.createCollection(collection("items2", "solr_items", "default"), true);
            fail();
        } catch (RESTError e) {
            assertEquals(409, e.getHttpStatus());
        }
        assertFalse(collections.hasCollection("items2"));
        manager.createCollection(collection("items2", "solr_items", "default"), false);
        assertTrue(collections.hasCollection("items2"));
    }

    @Test
    public void failedCreateIsReportedAndNothingRegistered() throws Exception {
        // Solr reports these two failures in different ways, yet both must reach the caller as
        // HTTP 500 with nothing registered.
        Collection refused = collection("two_replicas", "two_replicas", "default");
        refused.solrParams.replicationFactor = 2; // one node: Solr refuses with HTTP 400
        assertCreateFails(refused);
        // a configset whose solrconfig.xml is broken: Solr answers status 0 with a "failure" entry
        SolrZkClient zkClient = cloud.getCloudSolrClient().getZkStateReader().getZkClient();
        // The broken configset is written only when absent, so a reused Solr ZooKeeper keeps
        // working across runs.
        if (!zkClient.exists("/configs/broken/solrconfig.xml", true)) {
            zkClient.makePath("/configs/broken/solrconfig.xml", "<config".getBytes("UTF-8"), true);
        }
        // Cleared in finally so that later creates in this JVM do not pick up the broken
        // configset.
        ConfigurationManager.getConfigInstance().setProperty(CollectionManager.SOLR_CONFIG_NAME, "broken");
        try {
            assertCreateFails(collection("broken", "broken", "default"));
        } finally {
            ConfigurationManager.getConfigInstance().clearProperty(CollectionManager.SOLR_CONFIG_NAME);
        }
    }

    static void assertCreateFails(Collection c) throws Exception {
        try {
            manager.createCollection(c, false);
            fail("created " + c.id);
        } catch (RESTError e) {
            assertEquals(500, e.getHttpStatus());
        }
        // Whatever Solr did, the failed id must not be left in CollectionComponent.
        assertFalse(collections.hasCollection(c.id));
    }

    @Test
    public void clientsAreBoundToTheCollectionsSolrNameAndCluster() throws Exception {
        // getSolrServer resolves the id "items" to its Solr name and cluster, so the document goes
        // to solr_items on the default cluster.
        SolrClient bound = scc.getSolrServer("items");
        bound.add(doc("b1", "bound"));
        bound.commit();
        assertEquals(1, bound.query(new SolrQuery("tag_s:bound" + RUN)).getResults().getNumFound());
        // Looks the document up again over plain HTTP from the client's base URI, apart from any
        // Solr client.
        String base = scc.getSolrClientForCollection("items").getBaseUri(true);
        String select = base + "/solr_items/select?wt=json&q=tag_s:bound" + RUN;
        // With \A as delimiter, next returns the whole response body.
        assertTrue(new Scanner(new URL(select).openStream(), "UTF-8").useDelimiter("\\A").next().contains("\"numFound\":1"));
        try {
            scc.getSolrClientForSearchCluster("nope");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // A collection whose cluster is unknown can be stored, but asking for its client must fail
        // just like asking for the unknown cluster directly.
        collections.putCollection(collection("orphan", "solr_items", "nope"));
        try {
            scc.getSolrServer("orphan");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void solrCloudClientLiveNodesSchemaAndReload() throws Exception {
        assertEquals(1, cloud.getSolrLiveNodesCache().getLiveNodes().size());
        // A field name unique to this run, so it is surely absent before the add.
        String field = "*_t" + RUN;
        Map<String, Map<String, Object>> fields = cloud.getSchemaAPI().getDynamicFieldsAsMap("solr_items");
        assertTrue(fields.containsKey("*_s"));
        assertFalse(fields.containsKey(field));
        cloud.getSchemaAPI().addDynamicField("solr_items", new SolrDynamicField(field, "binary", false, true, true));
        // The collection is reloaded after the schema change and before the field is read back;
        // the added field must come back not indexed and multi-valued.
        cloud.reloadCollection("solr_items");
        Map<String, Object> added = cloud.getSchemaAPI().getDynamicFieldsAsMap("solr_items").get(field);
        assertEquals(false, added.get("indexed"));
        assertEquals(true, added.get("multiValued"));
    }

    @Test
    public void bufferingClientSendsWhenFullOnTheIntervalAndOnFlush() throws Exception {
        // The small cluster's settings are expected to make its buffer send as soon as it holds
        // two documents, and otherwise to leave it alone until flushed.
        store.putItem("small", new SearchCluster("small", solrZk, 30000, 60000, true, 600000, 2, 1, true));
        collections.putCollection(collection("small_items", "solr_items", "small"));
        BufferingSolrServer small = scc.getBufferingSolrServer("small_items");
        // Buffers are cached per collection id, so both calls return the same one.
        assertSame(small, scc.getBufferingSolrServer("small_items"));
        // a new buffer's first timer check flushes at once; flushing it now starts its interval here instead
        small.flush();
        // f1 alone stays buffered (count 0); f2 fills the buffer, so both are sent (count 2); f3
        // waits until flushBuffers sends it (count 3).
        small.add(doc("f1", "full"), -1);
        assertEquals(0, count("full"));
        small.add(doc("f2", "full"), -1);
        assertEquals(2, count("full"));
        small.add(doc("f3", "full"), -1);
        scc.flushBuffers();
        assertEquals(3, count("full"));
        scc.getBufferingSolrServer("items").add(doc("i1", "interval"), -1); // default cluster: every 1000 ms
        // Polls every 200 ms for up to 10 s until the default cluster's interval flush sends the
        // document; each count also commits.
        for (long end = System.currentTimeMillis() + 10000; count("interval") == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        assertEquals(1, count("interval"));
    }

    @Test
    public void aBatchTheClusterRefusesStaysBufferedForTheNextFlush() throws Exception {
        String late = "solr_late" + RUN;
        // The Solr collection named here does not exist yet, so the first flush is refused.
        collections.putCollection(collection("late_items", late, "default"));
        BufferingSolrServer buffer = scc.getBufferingSolrServer("late_items");
        buffer.add(doc("l1", "late"), -1);
        buffer.flush(); // refused: no such Solr collection yet
        cloud.createCollection(late, 1, 1, "default");
        long found = 0;
        // Flushes again every 200 ms for up to 10 s until the document shows up in the new
        // collection, which proves the refused batch was kept rather than dropped.
        for (long end = System.currentTimeMillis() + 10000; found == 0 && System.currentTimeMillis() < end; Thread.sleep(200)) {
            buffer.flush();
            cloud.getCloudSolrClient().commit(late);
            found = cloud.getCloudSolrClient().query(late, new SolrQuery("tag_s:late" + RUN)).getResults().getNumFound();
        }
        assertEquals(1, found);
    }

    @Test
    public void aPayloadRequestIsSentOnce() throws Exception {
        // "_version_":-1 adds the document only when it is not there yet, so a second send would be refused
        SolrPayloadRequest add = new SolrPayloadRequest();
        add.setPath("/update");
        ((ModifiableSolrParams) add.getParams()).add("stream.body", "[{\"id\":\"p1" + RUN + "\",\"tag_s\":\"payload" + RUN + "\",\"_version_\":-1}]");
        add.process(scc.getSolrServer("items"));
        // Exactly one document with this run's tag shows the add went through under the new id.
        assertEquals(1, count("payload"));
    }
}
