/*
 * Exercises the recommendation endpoints against the running test service and its stub Solr, after
 * one shared setup that loads a collection, its collection records and its signal documents. The
 * helper get calls a recommend path, requires status 200 and parses the body. The helper items
 * flattens the items array into a "key=weight" string so that ranking and weights can be checked
 * in a single assertion. The remaining tests cover the query-to-item, item-to-query, item-to-item,
 * related-item and graph lookups, then a table of bad requests and their status codes.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.*;

import com.ixsadex.apollo.TestService;
import com.ixsadex.apollo.TestZooKeeper;
import com.ixsadex.apollo.command.ZKImportExportCli;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /v1/recommend on the running service and the stub Solr, set up as the README does: the Solr
 * collection through solrAdmin, the collection records through the import CLI, the documents
 * through /v1/solr/shop_signals_aggr/update (data in src/test/resources/recommend).
 */
public class RecommendationResourceTest {
    /**
     * Resolves against the basedir property when the build sets it, otherwise against the working
     * directory, so the data files are found either way.
     */
    static final String DATA = System.getProperty("basedir", ".") + "/src/test/resources/recommend/";
    static final ObjectMapper MAPPER = new ObjectMapper();

    @BeforeClass
    public static void setUp() throws Exception {
        // The collection must exist before any document is posted to it; close releases the
        // response because its body is never read.
        TestService.target("solrAdmin/default/admin/collections").queryParam("action", "CREATE")
                .queryParam("name", "shop_signals_aggr").queryParam("numShards", 1).queryParam("replicationFactor", 1)
                .queryParam("collection.configName", "default").request().get().close();
        // Imports the collection records from the JSON file into the test ZooKeeper, which is
        // where the "shop" name used in the paths below comes from.
        ZKImportExportCli.main(new String[]{"-z", TestZooKeeper.connectString(), "-c", "update", "-f", DATA + "shop-collections.json"});
        String docs = new String(Files.readAllBytes(Paths.get(DATA + "shop-signals-aggr.json")), "UTF-8");
        // commit=true makes the posted documents searchable at once, so the first test does not
        // race the index.
        Response r = TestService.target("solr/shop_signals_aggr/update").queryParam("commit", true).request().post(Entity.json(docs));
        assertEquals(200, r.getStatus());
    }

    /**
     * params are read as name/value pairs, so an odd count would fail with an index error on the
     * last name.
     */
    static JsonNode get(String path, String... params) throws Exception {
        javax.ws.rs.client.WebTarget t = TestService.target("recommend/" + path);
        for (int i = 0; i < params.length; i += 2) {
            t = t.queryParam(params[i], params[i + 1]);
        }
        Response r = t.request().get();
        String body = r.readEntity(String.class);
        // The body is the assertion message, so a failing call shows the service's error text.
        assertEquals(body, 200, r.getStatus());
        return MAPPER.readTree(body);
    }

    /**
     * Throws on a response without "items" or on an item lacking the key or "weight"; an empty
     * items array gives "".
     */
    static String items(JsonNode response, String key) {
        StringBuilder s = new StringBuilder();
        for (JsonNode item : response.get("items")) {
            s.append(item.get(key).getValueAsText()).append('=').append(item.get("weight").getValueAsText()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void itemsForQuerySumsWeightsPerDocumentHighestFirst() throws Exception {
        // The query " iPad " matches the same documents as "ipad", and the items come back by
        // descending weight: 5.0, 3.0, 0.5.
        assertEquals("D2=5.0 D1=3.0 D3=0.5", items(get("shop/itemsForQuery", "q", " iPad "), "docId"));
        // aggrType=click adds its own filter, rows=1 keeps a single item, and debug=true returns
        // the Solr parameters that were sent.
        JsonNode r = get("shop/itemsForQuery", "q", "ipad", "aggrType", "click", "fq", "doc_id_s:D1", "rows", "1", "debug", "true");
        assertEquals("D1=3.0", items(r, "docId"));
        JsonNode sent = r.get("debugInfo").get("solrParams");
        // The aggregation-type filter comes before the caller's fq.
        assertEquals("[\"aggr_type_s:click\",\"doc_id_s:D1\"]", sent.get("fq").toString());
        assertEquals("[\"shop_signals_aggr\"]", sent.get("collection").toString());
    }

    @Test
    public void queriesForItemSumsWeightsPerQuery() throws Exception {
        assertEquals("ipad=3.0", items(get("shop/queriesForItem", "docId", "D1"), "query"));
    }

    @Test
    public void itemsForItemFindsDocumentsThroughTheDocumentsQueries() throws Exception {
        assertEquals("D2=5.0 D1=3.0", items(get("shop/itemsForItem", "docId", "D1", "aggrType", "click"), "docId"));
    }

    @Test
    public void relatedItemsGivesTheSeedsRelatedEntitiesWeightsAndRecords() throws Exception {
        // The seed's record is the first item; its related_clicks fields list D2 with weight 25.
        JsonNode seed = get("shop/relatedItems", "item", "D1", "type", "docId").get("items").get(0);
        assertEquals("D1", seed.get("id").getTextValue());
        assertEquals("[\"D2\"]", seed.get("related_clicks_ss").toString());
        assertEquals("[25]", seed.get("related_clicks_weights_is").toString());
        // Only the end of the record link is checked, since its start depends on the test
        // service's address.
        assertTrue(seed.get("related_clicks_records_ss").get(0).getTextValue().endsWith("/solr/shop_signals_aggr/query?q=entity_id_s:D2"));
    }

    /** A -out_links-> B -out_links-> C; a vertex carries its document's fields only when it was fetched. */
    @Test
    public void graphGivesTheNeighbourhoodAsGraphSON() throws Exception {
        // By default the lookup reaches C, two hops from A, and C carries its document fields,
        // which means it was fetched.
        JsonNode g = get("shop/graph", "item", "A");
        assertEquals("NORMAL", g.get("mode").getTextValue());
        assertEquals(0, g.get("edges").size());
        // Edges are empty; links travel as vertex properties whose value is a string of
        // [id||count||field] entries.
        assertEquals("[[B||1||links_id_s]]", vertex(g, "A").get("out_ids_ss").getTextValue());
        assertEquals("[[A||1||generic]]", vertex(g, "B").get("in_ids_ss").getTextValue());
        assertNotNull(vertex(g, "C").get("entity_id_s"));
        // With distance=1, C is still listed as a vertex but has no document fields.
        assertNull(vertex(get("shop/graph", "item", "A", "distance", "1"), "C").get("entity_id_s"));
        assertNull(vertex(get("shop/graph", "item", "B", "direction", "in"), "C").get("entity_id_s"));
        // The collection name serves in place of the record name "shop", and direction is given as
        // "Out".
        assertNotNull(vertex(get("shop_signals_aggr/graph", "item", "B", "direction", "Out"), "C").get("entity_id_s"));
        // P links to B and X, which each link on: C and Y are both at distance 2
        JsonNode two = get("shop/graph", "item", "P");
        assertNotNull(vertex(two, "C").get("entity_id_s"));
        assertNotNull(vertex(two, "Y").get("entity_id_s"));
    }

    /**
     * Finds a vertex by its "_id"; a missing vertex fails the test with the whole graph in the
     * message.
     */
    static JsonNode vertex(JsonNode graph, String id) {
        for (JsonNode v : graph.get("vertices")) {
            if (id.equals(v.get("_id").getTextValue())) {
                return v;
            }
        }
        throw new AssertionError("no vertex " + id + " in " + graph);
    }

    @Test
    public void harmlessMistakesGiveTheirErrors() throws Exception {
        // Each case pairs a path with its query string and the expected status: 404 for an unknown
        // record name or item, 400 for a missing or empty parameter or a bad direction.
        String[][] cases = {
                {"nope/itemsForQuery?q=ipad", "404"}, {"plain/queriesForItem?docId=D1", "404"},
                {"plain/itemsForItem?docId=D1", "404"}, {"shop/itemsForQuery?q=", "400"}, {"shop/queriesForItem", "400"},
                {"shop/itemsForItem?docId=", "400"}, {"nope/relatedItems?item=D1&type=docId", "404"},
                {"shop/relatedItems?type=docId", "400"}, {"shop/relatedItems?item=ZZ&type=docId", "404"},
                {"nope/graph?item=A", "404"}, {"shop/graph?item=", "400"}, {"shop/graph?item=A&direction=UP", "400"},
                {"shop/graph?item=ZZ", "400"}};
        for (String[] c : cases) {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                    new java.net.URL(TestService.baseUri() + "/recommend/" + c[0]).openConnection();
            // The path is the message, so a failure names the case.
            assertEquals(c[0], Integer.parseInt(c[1]), http.getResponseCode());
            http.disconnect();
        }
        // A POST on the bare recommend path gives 410.
        assertEquals(410, TestService.target("recommend").request().post(Entity.json("{}")).getStatus());
    }
}
