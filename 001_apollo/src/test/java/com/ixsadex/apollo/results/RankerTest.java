package com.ixsadex.apollo.results;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.entities.EntityFrequency;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Test;

public class RankerTest {

  @Test
  public void weightIsReciprocalOfRankFromResultAndListPosition() {
    LinkedHashMap<String, EntityFrequency> weights = new LinkedHashMap<>();
    Ranker.updateLinkedEntityWeights(weights, Arrays.asList("x", "y"), "f", 0);
    Ranker.updateLinkedEntityWeights(weights, Arrays.asList("y"), "f", 1);
    assertEquals("{x=[x||50||f], y=[y||66||f]}", weights.toString());
    assertEquals(1, Ranker.getReciprocalRank(0));
  }
}
