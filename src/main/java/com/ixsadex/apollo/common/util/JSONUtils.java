package com.ixsadex.apollo.common.util;

import com.tinkerpop.blueprints.Vertex;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns vertices into the plain field maps the graph builders read.
 */
public class JSONUtils {

  private JSONUtils() { } // this is a utility class that should not be instantiated

  /**
   * One field map per vertex, keyed by the vertex's keyField value (its id when it has none), in
   * list order. Null values are left out and Dates become ISO-8601 UTC Strings, as a graph takes
   * neither nulls nor, for timestamps, Dates.
   */
  public static Map<String, Map<String, Object>> getMapFromVertexList(List<Vertex> vertices, String keyField) {
    Map<String, Map<String, Object>> vertexMap = new LinkedHashMap<>();
    for (Vertex vertex : vertices) {
      Map<String, Object> fields = new LinkedHashMap<>();
      for (String key : vertex.getPropertyKeys()) {
        Object value = vertex.getProperty(key);
        if (value instanceof Date) {
          value = ((Date) value).toInstant().toString();
        }
        if (null != value) {
          fields.put(key, value);
        }
      }
      Object key = vertex.getProperty(keyField);
      vertexMap.put(String.valueOf(null != key ? key : vertex.getId()), fields);
    }
    return vertexMap;
  }
}
