/*
 * Checks GraphJSONUtils.getGraphSONFromJSON, which turns a map of entities into GraphSON. The
 * graphSON helper puts the entities under keys k0, k1 and so on, parses the result with Jackson,
 * and asserts NORMAL mode with no edges. It then indexes the vertices by _id so tests can compare
 * them. The tests cover the empty neighbour summaries of a generic entity, a link field that adds
 * a neighbour vertex with summaries on both ends, and how document vertices get their labels.
 */
package com.ixsadex.apollo.graphs.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class GraphJSONUtilsTest {

  /**
   * Builds an insertion-ordered map from alternating keys and values; an odd count throws
   * ArrayIndexOutOfBoundsException on the last key, and a key that is not a String fails the cast.
   */
  public static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** The GraphSON of the entities, as a map of vertices by _id; edges must be empty. */
  @SuppressWarnings("unchecked")
  static Map<String, Map<String, Object>> graphSON(Map<String, Object>... entities) throws Exception {
    Map<String, Map<String, Object>> json = new LinkedHashMap<>();
    for (Map<String, Object> entity : entities) {
      // json.size() is read before the put, so the first entity gets k0, the second k1, and so on.
      json.put("k" + json.size(), entity);
    }
    Map<String, Object> graph = new ObjectMapper().readValue(GraphJSONUtils.getGraphSONFromJSON(json), Map.class);
    assertEquals("NORMAL", graph.get("mode"));
    // Links between entities are kept as neighbour summaries on the vertices, never as GraphSON
    // edges.
    assertEquals(Arrays.asList(), graph.get("edges"));
    Map<String, Map<String, Object>> vertices = new HashMap<>();
    for (Map<String, Object> vertex : (List<Map<String, Object>>) graph.get("vertices")) {
      vertices.put((String) vertex.get("_id"), vertex);
    }
    return vertices;
  }

  @Test
  public void genericEntityGivesOneVertexWithEmptyEdgeDetails() throws Exception {
    // An entity with only an id becomes vertex A of type generic, with zero counts and empty
    // neighbour lists in both directions.
    assertEquals(map("A", map("in_ids_ti", 0, "out_ids_ss", "[]", "in_ids_ss", "[]", "out_ids_ti", 0,
        "entity_type_s", "generic", "_id", "A", "_type", "vertex")), graphSON(map("id", "A")));
  }

  @Test
  public void linkFieldBecomesNeighbourVertexWithEdgeDetailsOnBothEnds() throws Exception {
    Map<String, Map<String, Object>> vertices = graphSON(map("entity_id_s", "A", "entity_type_s", "query_s",
        "query_orig_s", "ipad", "out_clicks_ss", Arrays.asList("D1"), "out_clicks_counts_is", Arrays.asList(3)));
    assertEquals(2, vertices.size());
    Map<String, Object> query = vertices.get("A");
    assertEquals("ipad", query.get("_label"));
    // The link count of 3 becomes the frequency at both ends; the new neighbour D1 gets doc_id_s
    // as its type and names A as a query_s in its incoming summary.
    assertEquals(3, query.get("out_ids_ti"));
    assertEquals("[[D1||3||doc_id_s]]", query.get("out_ids_ss"));
    Map<String, Object> doc = vertices.get("D1");
    assertEquals("doc_id_s", doc.get("entity_type_s"));
    assertEquals(3, doc.get("in_ids_ti"));
    assertEquals("[[A||3||query_s]]", doc.get("in_ids_ss"));
  }

  @Test
  public void documentTitleFieldLabelsTheVertexAndIsNoEdge() throws Exception {
    Map<String, Map<String, Object>> vertices = graphSON(map("entity_id_s", "D1", "entity_type_s", "doc_id_s",
        "in_titles_ss", Arrays.asList("Apple iPad")));
    // The title supplies the label and adds no neighbour vertex, so D1's incoming count stays 0.
    assertEquals(1, vertices.size());
    assertEquals("Apple iPad", vertices.get("D1").get("_label"));
    assertEquals(0, vertices.get("D1").get("in_ids_ti"));
  }

  @Test
  public void documentWithoutTitleIsLabelledFromItsUrl() throws Exception {
    Map<String, Map<String, Object>> vertices = graphSON(
        map("entity_id_s", "D1", "entity_type_s", "doc_id_s", "url_s", "https://shop.example.com/ipad-2"),
        map("entity_id_s", "D2", "entity_type_s", "doc_id_s", "url_s", "http://shop.example.com/mini"));
    // Without a title, the label is built from url_s: the scheme and the trailing "-2" are dropped
    // and dots and slashes become spaces, while url_s itself stays on the vertex unchanged.
    assertEquals("shop example com ipad", vertices.get("D1").get("_label"));
    assertEquals("shop example com mini", vertices.get("D2").get("_label"));
    assertEquals("https://shop.example.com/ipad-2", vertices.get("D1").get("url_s"));
  }
}
