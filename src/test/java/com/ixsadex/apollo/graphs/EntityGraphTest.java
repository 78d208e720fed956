/*
 * Checks how EntityGraph turns one entity's fields into vertices and labelled edges. recordVertex
 * takes the entity id, its type field and its field map. storeEdgeDetailsInVertices then writes
 * onto each vertex a summary of its neighbours, as id, frequency and type, together with its
 * out-degree.
 */
package com.ixsadex.apollo.graphs;

import static com.ixsadex.apollo.graphs.utils.GraphJSONUtilsTest.map;
import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.util.QueryUtils;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.Vertex;

import java.util.Arrays;

import org.junit.Test;

public class EntityGraphTest {

  @Test
  public void inAndCoOccurringFieldsBecomeLabelledEdgesWithFrequencies() {
    EntityGraph entityGraph = new EntityGraph();
    entityGraph.recordVertex("D1", "doc_id_s", map("in_queries_ss", Arrays.asList("iPad"),
        "co_occurring_doc_id_ss", Arrays.asList("D2"), "co_occurring_doc_id_counts_is", Arrays.asList(4)));
    entityGraph.storeEdgeDetailsInVertices();
    Graph graph = entityGraph.getGraph();

    // Query vertices are keyed by getQueryUUID of the lower-cased query text, and edges by
    // "from->to".
    String queryID = QueryUtils.getQueryUUID("ipad");
    Edge queried = graph.getEdge(queryID + "->D1");
    assertEquals("queried", queried.getLabel());
    assertEquals(1, (int) queried.getProperty("frequency"));
    Edge coOccurring = graph.getEdge("D1->D2");
    assertEquals("co_occurring", coOccurring.getLabel());

    Vertex doc = graph.getVertex("D1");
    assertEquals("[[" + queryID + "||1||query_s]]", doc.getProperty(EntityGraph.IN_IDS_FIELD).toString());
    assertEquals("[[D2||4||doc_id_s]]", doc.getProperty(EntityGraph.CO_OCCURRING_IDS_FIELD).toString());
    // The out-degree equals the co-occurrence count of 4; the query edge points into D1 and is not
    // counted.
    assertEquals(4, (int) doc.getProperty(EntityGraph.OUT_DEGREE_FIELD));
    assertEquals("query_s", graph.getVertex(queryID).getProperty("entity_type_s"));
  }

  @Test
  public void userClicksAndQueriesAreNoEdgesButSessionsAre() {
    EntityGraph entityGraph = new EntityGraph();
    entityGraph.recordVertex("U1", "user_id_s", map(FieldUtils.OUT_CLICKS_FIELD_NAME, Arrays.asList("D1"),
        FieldUtils.OUT_QUERIES_FIELD_NAME, Arrays.asList("ipad"), "out_session_id_ss", Arrays.asList("S1")));
    // A user's clicks and queries create no edges; only the session field yields an edge, U1->S1
    // labelled start, and the loop checks there is exactly one.
    int edges = 0;
    for (Edge edge : entityGraph.getGraph().getEdges()) {
      assertEquals("U1->S1", edge.getId());
      assertEquals("start", edge.getLabel());
      edges++;
    }
    assertEquals(1, edges);
  }
}
