package com.ixsadex.apollo.graphs;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.VertexQuery;
import com.tinkerpop.blueprints.util.DefaultVertexQuery;
import com.tinkerpop.blueprints.util.ElementHelper;
import com.tinkerpop.blueprints.util.StringFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A detached vertex over one Solr document: it has properties but no edges.
 */
public class SolrVertex extends SolrElement implements Vertex {

  public SolrVertex() {
    this(new LinkedHashMap<String, Object>(), null);
  }

  public SolrVertex(Map<String, Object> properties, String id) {
    super(properties, id);
  }

  /**
   * A Vertex is returned as it is (so changes reach the caller's vertex); any other element is
   * copied into a new SolrVertex with the same id.
   */
  public static Vertex getVertexFromElement(Element element) {
    if (element instanceof Vertex) {
      return (Vertex) element;
    }
    return new SolrVertex(ElementHelper.getProperties(element), String.valueOf(element.getId()));
  }

  /**
   * The vertex's "id" property, or its element id when it has none.
   */
  public static String getVertexRecordID(Vertex vertex) {
    Object recordID = vertex.getProperty("id");
    return String.valueOf(null != recordID ? recordID : vertex.getId());
  }

  public static List<String> getVertexRecordIDs(List<Vertex> vertices) {
    List<String> recordIDs = new ArrayList<>();
    for (Vertex vertex : vertices) {
      recordIDs.add(getVertexRecordID(vertex));
    }
    return recordIDs;
  }

  @Override
  public Iterable<Edge> getEdges(Direction direction, String... labels) {
    return Collections.emptyList();
  }

  @Override
  public Iterable<Vertex> getVertices(Direction direction, String... labels) {
    return Collections.emptyList();
  }

  @Override
  public VertexQuery query() {
    return new DefaultVertexQuery(this);
  }

  @Override
  public Edge addEdge(String label, Vertex inVertex) {
    throw new UnsupportedOperationException("A Solr vertex belongs to no graph");
  }

  @Override
  public String toString() {
    return StringFactory.vertexString(this);
  }
}
