package com.ixsadex.apollo.graphs.utils;

import static com.ixsadex.apollo.graphs.utils.GraphJSONUtilsTest.map;
import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.graphs.SolrStore;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GraphTraversalUtilsTest {

  /** S links to A and B, A to C, B to D, C to E; the store answers id lookups from memory. */
  @Test
  public void traversalReturnsEveryVertexUpToTheDistanceInTheGivenDirection() throws Throwable {
    final Map<String, Map<String, Object>> docs = new HashMap<>();
    docs.put("S", map("id", "S", "out_links_ss", Arrays.asList("A", "B")));
    docs.put("A", map("id", "A", "out_links_ss", Arrays.asList("C")));
    docs.put("B", map("id", "B", "out_links_ss", Arrays.asList("D")));
    docs.put("C", map("id", "C", "out_links_ss", Arrays.asList("E")));
    docs.put("D", map("id", "D"));
    docs.put("E", map("id", "E"));
    SolrStore store = new SolrStore(null) {
      @Override
      public List<Element> getItemsByID(String collection, List<String> ids, String elementType) {
        List<Element> results = new ArrayList<>();
        for (String id : ids) {
          results.add(new SolrVertex(new HashMap<>(docs.get(id)), id));
        }
        return results;
      }
    };
    Vertex seed = (Vertex) store.getItemsByID("c", Arrays.asList("S"), "generic").get(0);

    assertEquals(Arrays.asList("S", "A", "B", "C", "D"), SolrVertex.getVertexRecordIDs(
        GraphTraversalUtils.getNeighbourhoodGraph(seed, "c", store, Direction.OUT, 2, 5)));
    assertEquals(Arrays.asList("S"), SolrVertex.getVertexRecordIDs(
        GraphTraversalUtils.getNeighbourhoodGraph(seed, "c", store, Direction.IN, 2, 5)));
  }
}
