package com.ixsadex.apollo.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.graphs.SolrVertex;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EntityFrequencyTest {

  @Test
  public void typedEntityHasKeyAndEqualsByEntityCountAndType() {
    EntityFrequency paris = new EntityFrequency("Paris", 3, "city");
    assertEquals("[Paris||3||city]", paris.toString());
    assertEquals("Paris:city", paris.getKey().toString());
    assertEquals(Arrays.asList("a:b", "city"), EntityFrequency.getKeyElements("a:b:city"));
    assertEquals("[Paris||3]", new EntityFrequency("Paris", 3, "").toString());
    assertEquals(1, new HashSet<>(Arrays.asList(paris, new EntityFrequency("Paris", 3, "city"))).size());
    assertEquals(2, new HashSet<>(Arrays.asList(paris, new EntityFrequency("Paris", 3, "town"))).size());
  }

  @Test
  public void entitiesAreReadFromParallelListsWhichMustMatchInSize() {
    Map<String, Object> fields = new HashMap<>();
    fields.put("out_links_ss", Arrays.asList("a", "b"));
    fields.put("out_links_counts_is", Arrays.asList(1, 2));
    SolrVertex vertex = new SolrVertex(fields, "v");
    assertEquals("[[a||1], [b||2]]", EntityFrequency.getEntityFrequencies(vertex, "out_links_ss").toString());
    assertTrue(EntityFrequency.getEntityFrequencies(vertex, "out_links_counts_is").isEmpty());

    fields.put("out_links_counts_is", Arrays.asList(1));
    try {
      EntityFrequency.getEntityFrequencies(vertex, "out_links_ss");
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void sortingPutsHighestCountFirstAndKeepsTiesInOrder() {
    Map<String, EntityFrequency> map = new LinkedHashMap<>();
    for (String entity : Arrays.asList("a:1", "b:5", "c:1")) {
      String[] parts = entity.split(":");
      map.put(parts[0], new EntityFrequency(parts[0], Integer.parseInt(parts[1]), null));
    }
    List<EntityFrequency> sorted = EntityFrequency.getSortedListFromMap(map, EntityFrequency.FREQUENCY_ORDER);
    assertEquals(Arrays.asList("b", "a", "c"), EntityFrequency.getEntities(sorted));
    assertEquals(Arrays.asList(5, 1), EntityFrequency.getFrequencies(sorted, 2));
  }
}
