/*
 * Builds an in-memory TinkerGraph of entities from flat field maps. recordVertex creates a vertex
 * by ID, or reuses an existing one, and copies a label, title or timestamp onto it according to
 * its type. It then turns each list-valued in_/out_/co_occurring_ field into edges to adjacent
 * vertices, weighted by a frequency taken from the matching counts list. Edge IDs are
 * "source->target" strings, and that string is how duplicate and reverse edges are detected.
 * storeEdgeDetailsInVertices must run after all recordVertex calls, because it writes degree
 * counts and neighbour frequency sets back onto every vertex from the edges present at that
 * moment.
 */
package com.ixsadex.apollo.graphs;

import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.utils.GraphUtils;
import com.ixsadex.apollo.graphs.utils.SolrUtils;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.tg.TinkerGraph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityGraph {

  /**
   * The enum names lowercased give "in" and "out", so the field names below are in_ids_ti,
   * out_ids_ti, in_ids_ss, out_ids_ss, co_occurring_ids_ss and in_titles_ss.
   */
  public static final String IN = Direction.IN.toString().toLowerCase();
  public static final String OUT = Direction.OUT.toString().toLowerCase();
  public static final String CO_OCCURRING = "co_occurring";

  public static final String IN_IDS_PREFIX = IN+"_ids";
  public static final String OUT_IDS_PREFIX = OUT+"_ids";

  public static final String IN_DEGREE_FIELD = IN_IDS_PREFIX+"_ti";
  public static final String OUT_DEGREE_FIELD = OUT_IDS_PREFIX+"_ti";

  public static final String IN_IDS_FIELD = IN_IDS_PREFIX+"_ss";
  public static final String OUT_IDS_FIELD = OUT_IDS_PREFIX+"_ss";

  public static final String CO_OCCURRING_IDS_FIELD = CO_OCCURRING+"_ids_ss";

  public static final String IN_TITLES_FIELD = IN+"_titles"+"_ss";

  public static final String GENERIC_TYPE = "generic";

  /**
   * Fields that addEntityPropertiesToVertex never copies onto generic vertices.
   */
  public static Set<String> reservedFields = new HashSet<String>();

  static {
    reservedFields.add("id");
    reservedFields.add("_version_");
  }

  private Graph graph;

  /**
   * Entity field whose string value is copied onto each recorded vertex; it is "timestamp_tdt"
   * when the constructor gets null or an empty string.
   */
  private String timestampField;

  /**
   * Returned by getVertexTypes; nothing in this class adds to it.
   */
  private Map<String,EntityFrequency> vertexTypes = new HashMap<String, EntityFrequency>();

  public EntityGraph() {
    this("");
  }

  public EntityGraph(String timestampField) {
    if (null != timestampField && !timestampField.equals(""))
      this.timestampField = timestampField;
    else
      this.timestampField = "timestamp_tdt";
    // Each EntityGraph owns its own graph, which shutdown closes.
    graph = new TinkerGraph();
  }

  public Graph getGraph() {
    return graph;
  }
  public Map<String, EntityFrequency> getVertexTypes() { return vertexTypes; }

  /**
   * Collects the neighbours on one side of a vertex into EntityFrequency sets from GraphUtils,
   * keyed by out_ids_ss or in_ids_ss. A neighbour of the same non-generic type goes to the
   * co-occurring set instead, so a query_s vertex linked to another query_s vertex is
   * co-occurring, while a link to a doc_id_s vertex lands in the direction set. Self-loops and
   * empty neighbour IDs are skipped.
   */
  public void recordEdgesInVertex(Vertex vertex, Direction edgeDirection) {
    Iterable<Edge> edges = vertex.getEdges(edgeDirection);

    String vertexId = (String)vertex.getId();
    String vertexType = vertex.getProperty("entity_type_s");

    // For OUT edges the neighbour is the edge's IN end, and the reverse holds for IN edges.
    Direction remoteVertexDirection = Direction.IN;

    String key = OUT_IDS_FIELD;

    if (edgeDirection.equals(Direction.IN)) {
      remoteVertexDirection = Direction.OUT;
      key = IN_IDS_FIELD;
    }

    Set<EntityFrequency> remoteVertices = GraphUtils.getEntityFrequencySet(vertex, key);
    Set<EntityFrequency> cooccurringVertices = GraphUtils.getEntityFrequencySet(vertex, CO_OCCURRING_IDS_FIELD);

    for (Edge edge : edges) {
      Vertex remoteVertex = edge.getVertex(remoteVertexDirection);

      String remoteVertexID = (String)remoteVertex.getId();
      String remoteVertexType = remoteVertex.getProperty("entity_type_s");

      if (null != remoteVertexID && !remoteVertexID.equals("") && !remoteVertexID.equals(vertexId)) {
        // Every edge must carry an Integer frequency property; createNewEdge sets one on each edge
        // it adds.
        int frequency = (Integer)edge.getProperty("frequency");

        EntityFrequency edgeDetails = new EntityFrequency(remoteVertexID, frequency, remoteVertexType);

        if (vertexType.equals(remoteVertexType) && !vertexType.equals(GENERIC_TYPE)) {
          cooccurringVertices.add(edgeDetails);
        } else {
          remoteVertices.add(edgeDetails);
        }
      }
    }
    // A vertex with no co-occurring neighbours is left without the co-occurring property at all.
    if (cooccurringVertices.isEmpty())
      vertex.removeProperty(CO_OCCURRING_IDS_FIELD);
  }

  /**
   * The vertex may already exist as a placeholder created when another entity referenced this ID;
   * decorating it here fills in its details.
   */
  public void recordVertex(String vertexID, String vertexType, Map<String,Object> entity) {
    Vertex vertex = graph.getVertex(vertexID);
    if (vertex == null)
      vertex = addNewVertex(vertexID, vertexType);

    decorateVertex(vertex, vertexType, entity);

    for (CharSequence fieldNameSequence : entity.keySet()) {

      String fieldName = fieldNameSequence.toString();

      // skip title fields and counts fields
      if (fieldName.contains("title") || fieldName.endsWith("_counts_is"))
        continue;

      // Only fields prefixed out_, in_ or co_occurring_ produce edges. For user_id_s vertices, the
      // out-clicks field and every field containing the queries marker are excluded.
      if (fieldName.startsWith(OUT+"_") ||
          fieldName.startsWith(IN+"_") ||
          fieldName.startsWith(CO_OCCURRING+"_")) {
        if (!vertexType.equals("user_id_s") ||
            (!fieldName.equals(FieldUtils.OUT_CLICKS_FIELD_NAME) && !fieldName.contains(FieldUtils.QUERIES))) {
          generateEdgesForField(vertex, vertexType, fieldName, entity, graph);
        }
      }
    }
  }

  public void removeAllEdgesFromGraph() {
    GraphUtils.removeAllEdgesFromGraph(graph);
  }

  public void shutdown() {
    if (graph != null)
      graph.shutdown();
  }

  /**
   * In and out degrees are stored before each direction's neighbour sets are recorded.
   */
  public void storeEdgeDetailsInVertices() {

    for (Vertex vertex : graph.getVertices()) {

      int inDegree = GraphUtils.getDegreeCount(vertex, Direction.IN);
      vertex.setProperty(IN_DEGREE_FIELD, inDegree);
      recordEdgesInVertex(vertex, Direction.IN);

      int outDegree = GraphUtils.getDegreeCount(vertex, Direction.OUT);
      vertex.setProperty(OUT_DEGREE_FIELD, outDegree);
      recordEdgesInVertex(vertex, Direction.OUT);
    }
  }

  /**
   * Callers check graph.getVertex first, so the ID is new here; entity_type_s is the property
   * recordEdgesInVertex later compares between neighbours.
   */
  private Vertex addNewVertex(String vertexID, String vertexType){
    Vertex vertex = graph.addVertex(vertexID);
    vertex.setProperty("entity_type_s", vertexType);
    return vertex;
  }

  /**
   * Adds one edge for an ID in the field's list, with its frequency taken from the same index of
   * the matching counts list, or 1 when that list is missing or empty. For vertex "d1", adjacent
   * "q1" and a field starting with "in", the edge ID becomes "q1->d1" and the reverse ID becomes
   * "d1->q1". A unidirectional edge is refused when its reverse exists. An edge that already
   * exists throws IllegalStateException, which generateEdgesForField catches and prints.
   */
  private void createNewEdge(
      Vertex vertex, Vertex adjacentVertex, String fieldName, String edgeLabel, boolean bidirectional,
      String originalAdjacentID, Map<String,Object> entity)
      throws IllegalStateException
  {
    Vertex sourceVertex = vertex;
    Vertex targetVertex = adjacentVertex;

    String vertexID = vertex.getId().toString();
    String adjacentID = adjacentVertex.getId().toString();

    String edgeID = vertexID+"->"+adjacentID;
    String reverseEdgeID = adjacentID+"->"+vertexID;

    if (fieldName.startsWith(IN)) {
      edgeID = reverseEdgeID;
      reverseEdgeID = vertexID+"->"+adjacentID;

      sourceVertex = adjacentVertex;
      targetVertex = vertex;
    }

    Edge edge = null;
    Edge reverseEdge = graph.getEdge(reverseEdgeID);

    if (!bidirectional && reverseEdge != null) {
      System.out.println("Warning: Refusing to create unidirectional edge when reverse edge already exists: "+reverseEdgeID);
    } else {
      edge = graph.getEdge(edgeID);
      if (edge == null) {
        List<String> adjacentIDs = (List<String>)entity.get(fieldName);

        // Query fields list the original query strings, while the vertex ID is a UUID, so the
        // index lookup uses the original value.
        if (fieldName.contains(FieldUtils.QUERIES))
          adjacentID = originalAdjacentID;

        int index = adjacentIDs.indexOf(adjacentID);
        if (index > -1) {
          String countsField = FieldUtils.getCountsFieldName(fieldName);
          int frequency = 1;
          List<Integer> frequencies = (List<Integer>)entity.get(countsField);
          if (null != frequencies && frequencies.size() > 0)
            frequency = frequencies.get(index);

          edge = graph.addEdge(edgeID, sourceVertex, targetVertex, edgeLabel);
          edge.setProperty("frequency", frequency);
        } else {
          // No edge is created when the ID is absent from the list.
          System.out.println("Warning: Unable to find targetID: "+adjacentID+" in list: "+adjacentIDs+" for field name: "+fieldName);
        }

      } else {
        throw new IllegalStateException("Tried to create an edge that already exists: "+edge);
      }
    }
  }

  /**
   * Copies every non-reserved field onto a generic vertex. Any field whose name starts with label
   * or title, in any case, also sets _label, and a later such field in map iteration order
   * overwrites an earlier one.
   */
  private void addEntityPropertiesToVertex(Vertex vertex, Map<String, Object> entity) {
    for (CharSequence fieldNameSequence : entity.keySet()) {
      String fieldName = fieldNameSequence.toString();
      if (!reservedFields.contains(fieldName)) {
        vertex.setProperty(fieldName, entity.get(fieldName));

        // if there's a label or title field, set it here for nice visualization
        String lowerCaseFieldName = fieldName.toLowerCase();
        if (lowerCaseFieldName.startsWith("label") || lowerCaseFieldName.startsWith("title")) {
          vertex.setProperty("_label", entity.get(fieldName));
        }
      }
    }
  }

  /**
   * query_s, doc_id_s and generic vertices each get their own decoration, while other types get
   * only the timestamp.
   */
  private void decorateVertex(Vertex vertex, String vertexType, Map<String, Object> entity) {
    if (vertexType.equals("query_s"))
      recordLabelInVertex(entity, vertex);
    else if (vertexType.equals("doc_id_s"))
      recordTitleInVertex(entity, vertex);
    else if (vertexType.equals(GENERIC_TYPE))
      addEntityPropertiesToVertex(vertex, entity);

    recordEntityTimestampInVertex(entity, vertex);

  }

  /**
   * Edges use the label "related" for generic or null-typed vertices. The adjacent type is derived
   * from the field name, and no edges are made when it is null or empty. Edges are bidirectional
   * only between equal non-generic types. Adjacent vertices that do not exist yet are created as
   * placeholders that carry only their type.
   */
  private void generateEdgesForField(Vertex vertex, String vertexType, String fieldName, Map<String,Object> entity,
                                     Graph graph)
  {
    // The field value must be a List of strings.
    List<String> adjacentIDs = (List<String>)entity.get(fieldName);

    // Use generic edge label for generic entities
    String edgeLabel = "related";
    if (null != vertexType && !vertexType.equals(GENERIC_TYPE))
      edgeLabel = getEdgeLabel(fieldName);

    if (adjacentIDs.size() > 0) {
      // adjacent ids can have only one type, derived from the field name
      String adjacentVertexType = GraphUtils.getVertexType(fieldName);

      if (null != adjacentVertexType && !adjacentVertexType.equals("")) {
        boolean bidirectional = false;

        // check if edge should be uni or bidirectional
        if (adjacentVertexType.equals(vertexType) && !vertexType.equals(GENERIC_TYPE))
          bidirectional = true;

        for (String adjacentID : adjacentIDs) {
          String originalAdjacentID = adjacentID;

          // Query vertices are keyed by the UUID from QueryUtils rather than the raw query text.
          if (fieldName.contains(FieldUtils.QUERIES))
            adjacentID = QueryUtils.getQueryUUID(adjacentID);

          Vertex adjacentVertex = graph.getVertex(adjacentID);

          if (adjacentVertex == null) {
            if (null != adjacentID && !adjacentID.equals(""))
              adjacentVertex = addNewVertex(adjacentID, adjacentVertexType);
            else {
              System.out.println("Warning: Empty adjacent ID for field name: "+fieldName+" Original adjacentID: "+
                  originalAdjacentID+" and entity: "+entity);

            }
          }

          if (adjacentVertex != null) {
            try {
              createNewEdge(vertex, adjacentVertex, fieldName, edgeLabel, bidirectional, originalAdjacentID, entity);
            } catch (IllegalStateException exception) {
              System.out.println("Warning: " + exception.getMessage());
            }
          }
        }
      }
    }
  }

  /**
   * Checks run in order and the first match wins, so a field containing session_id_s gets "start"
   * even when it also starts with co_occurring_; a field that matches none gets "click".
   */
  private String getEdgeLabel(String fieldName) {
    String edgeLabel = "click";
    if (fieldName.contains("session_id_s"))
      edgeLabel = "start";
    else if (fieldName.startsWith(CO_OCCURRING+"_"))
      edgeLabel = CO_OCCURRING;
    else if (fieldName.contains(FieldUtils.QUERIES)) {
      edgeLabel = "queried";
    }
    return edgeLabel;
  }

  /**
   * The vertex keeps no label when query_orig_s is missing or empty.
   */
  private void recordLabelInVertex(Map<String, Object> entity, Vertex vertex) {

    String vertexLabel = (String)entity.get("query_orig_s");

    if (null != vertexLabel && !vertexLabel.equals(""))
      vertex.setProperty("_label", vertexLabel);
  }
  
  /**
   * Prefers the first in_titles_ss value and otherwise falls back to a title generated from url_s,
   * which is then also stored on the vertex; _label stays unset when neither source yields text.
   */
  private void recordTitleInVertex(Map<String, Object> entity, Vertex vertex) {

    String vertexLabel = "";

    // check for title
    String title = (String)FieldUtils.getFirstFieldValueFromMap(IN_TITLES_FIELD, entity);

    if (null != title && !title.equals("")) {
      vertexLabel = title;
    }
    else {
      // fall back to a title generated from the URL
      String url = (String)entity.get("url_s");

      if (null != url && !url.equals("")) {
        vertex.setProperty("url_s", url);
        vertexLabel = SolrUtils.generateTitleFromURL(url);
      }
    }

    if (null != vertexLabel && !vertexLabel.equals(""))
      vertex.setProperty("_label", vertexLabel);
  }

  /**
   * The value must be a String, and an empty string is not stored.
   */
  private void recordEntityTimestampInVertex(Map<String, Object> entity, Vertex vertex) {
    if (entity.containsKey(timestampField)) {
      String timestamp = (String)entity.get(timestampField);

      if (null != timestamp && !timestamp.equals(""))
        vertex.setProperty(timestampField, timestamp);
    }
  }

}
