package com.ixsadex.apollo.graphs;

import com.tinkerpop.blueprints.Direction;

import java.util.Set;

/**
 * Decides which fields of an entity document are edges, i.e. hold a list of linked entity ids.
 */
public class SolrEdge {

  private SolrEdge() { } // this is a utility class that should not be instantiated

  /**
   * True for an in_, out_ or co_occurring_ field ending in _ss whose direction matches: OUT takes
   * out_ fields, IN takes in_ fields, BOTH (or null) takes both; co-occurrence has no direction,
   * so co_occurring_ fields match every direction. Counts, title and url fields are never edges.
   * A non-empty optionalFieldNames further restricts the fields to its members.
   */
  public static boolean validEdgeField(String fieldName, Direction direction, Set<String> optionalFieldNames) {
    if (null == fieldName || !fieldName.endsWith("_ss") || fieldName.contains("title")
        || FieldUtils.getTypeFromField(fieldName).equals("url")) {
      return false;
    }
    if (null != optionalFieldNames && !optionalFieldNames.isEmpty() && !optionalFieldNames.contains(fieldName)) {
      return false;
    }
    boolean in = fieldName.startsWith("in_");
    boolean out = fieldName.startsWith("out_");
    boolean coOccurring = fieldName.startsWith("co_occurring_");
    if (Direction.OUT.equals(direction)) {
      return out || coOccurring;
    } else if (Direction.IN.equals(direction)) {
      return in || coOccurring;
    }
    return in || out || coOccurring;
  }
}
