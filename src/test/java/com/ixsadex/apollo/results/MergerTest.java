/*
 * Checks the two merge steps of Merger on in-memory SolrVertex records built from key/value pairs.
 * mergeResults folds the records sharing an entity id into one element, and getMergedEntities
 * weights a seed's neighbours' target values by rank.
 */
package com.ixsadex.apollo.results;

import static com.ixsadex.apollo.graphs.utils.GraphJSONUtilsTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MergerTest {

  static SolrVertex vertex(Object... keysAndValues) {
    Map<String, Object> fields = map(keysAndValues);
    // The element id is derived from the fields by SolrVertex.getElementID, so records with the
    // same entity_id_s share an id.
    return new SolrVertex(fields, SolrVertex.getElementID(fields));
  }

  @Test
  public void recordsOfOneEntityAreMergedWithCountsSummedPerValue() {
    SolrVertex other = vertex("entity_id_s", "F");
    // E is split over two records, with F between them.
    List<Element> merged = Merger.mergeResults(Arrays.<Element>asList(
        vertex("entity_id_s", "E", "url_s", "u", "out_links_ss", Arrays.asList("x"), "out_links_counts_is", Arrays.asList(5)),
        other,
        vertex("entity_id_s", "E", "out_links_ss", Arrays.asList("y", "x"), "out_links_counts_is", Arrays.asList(2, 1))),
        "entity_id_s");

    // E's two records become one element, which comes first, followed by F.
    assertEquals(2, merged.size());
    Element entity = merged.get(0);
    assertEquals("E", entity.getId());
    assertEquals("u", entity.getProperty("url_s"));
    // The values are united in first-seen order: x from the first record, then y. The count lists
    // stay aligned: x 5+1=6, y 2.
    assertEquals(Arrays.asList("x", "y"), entity.getProperty("out_links_ss"));
    assertEquals(Arrays.asList(6, 2), entity.getProperty("out_links_counts_is"));
    // The F record passes through as the very same object.
    assertSame(other, merged.get(1));
  }

  @Test
  public void neighboursTargetValuesAreWeightedByRankWithoutTheSeed() {
    // The neighbour's id is the UUID of the query "ipad", which ties it to the seed's
    // in_queries_ss value "ipad".
    String query = QueryUtils.getQueryUUID("ipad");
    SolrVertex seed = vertex("id", "D1", "entity_id_s", "D1", "entity_type_s", "doc_id_s",
        "in_queries_ss", Arrays.asList("ipad"), "in_queries_counts_is", Arrays.asList(2));
    List<Vertex> neighbours = new ArrayList<Vertex>(Arrays.asList(
        vertex("id", query, "entity_id_s", query, "entity_type_s", "query_s", "out_clicks_ss", Arrays.asList("D1", "D2", "D3")),
        vertex("id", "Q2", "entity_id_s", "Q2", "entity_type_s", "query_s", "out_clicks_ss", Arrays.asList("D3"))));

    Map<String, List<EntityFrequency>> merged = Merger.getMergedEntities("D1", seed, neighbours);

    // ranks: D1 3 (dropped as the seed), D2 4, D3 5 then 4: 100/4 = 25, 100/5 + 100/4 = 45
    assertEquals(Collections.singleton("out_clicks_ss"), merged.keySet());
    // The list is ordered by merged weight, highest first: D3 45, then D2 25.
    assertEquals("[[D3||45||out_clicks_ss], [D2||25||out_clicks_ss]]", merged.get("out_clicks_ss").toString());
  }
}
