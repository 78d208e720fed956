/*
 * Turns a map of entity records into an EntityGraph and serializes it as GraphSON, either to a
 * string or to a file. storeJSONInGraph records one vertex per usable entity, counts vertices per
 * type and then stores edge details in the vertices; getEntityGraphFromJSON follows that by
 * removing every edge and shutting the graph down before handing it to the writers. Write failures
 * are printed and yield an empty string on the in-memory path but are rethrown unchecked on the
 * file path.
 */
package com.ixsadex.apollo.graphs.utils;

import com.ixsadex.apollo.graphs.EntityGraph;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.util.io.graphson.GraphSONWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;

public class GraphJSONUtils {

    private GraphJSONUtils() { } // this is a utility class that should not be instantiated

    public static String getGraphSONFromJSON(Map<String, Map<String, Object>> jsonMap) {
        String graphSON = "";
        EntityGraph entityGraph = getEntityGraphFromJSON(jsonMap);
        Graph graph = entityGraph.getGraph();
        // The graph is written into an in-memory buffer; if writing fails the error is printed and
        // the empty string set above is returned.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            GraphSONWriter.outputGraph(graph, outputStream);
            // GraphSON is written as UTF-8.
            graphSON = outputStream.toString("UTF-8");
        } catch (IOException outputStreamException) {
            System.out.println(outputStreamException);
        }

        return graphSON;
    }

    public static EntityGraph getEntityGraphFromJSON(Map<String, Map<String, Object>> jsonMap) {
        EntityGraph entityGraph = new EntityGraph();
        storeJSONInGraph(jsonMap, entityGraph);
        // Runs after storeJSONInGraph, whose last step stores edge details in the vertices, so the
        // edges are only dropped after that step has seen them.
        entityGraph.removeAllEdgesFromGraph(); // making sure that there are no stray edges from the original source data
        entityGraph.shutdown();
        return entityGraph;
    }

    @SuppressWarnings("unused")
    public static void writeJSONToGraphFile(Map<String, Map<String, Object>> jsonMap, File graphJSONFile) {
        EntityGraph entityGraph = getEntityGraphFromJSON(jsonMap);
        writeGraphToJSONFile(entityGraph.getGraph(), graphJSONFile);
    }

    @SuppressWarnings("unused")
    public static void writeGraphToJSONFile(Graph graph, File outputFile) {
        try (OutputStream outputStream = new FileOutputStream(outputFile)) {
            GraphSONWriter.outputGraph(graph, outputStream);
        } catch (IOException outputStreamException) {
            // Wrapped because the method declares no checked exceptions; the caller still sees the
            // failure.
            throw new UncheckedIOException(outputStreamException);
        }
    }

    public static void storeJSONInGraph(Map<String, Map<String, Object>> jsonMap, EntityGraph entityGraph) {
        // Map keys are not used; each value is one entity's fields, whose ID and type values must
        // be strings or the casts fail.
        for (Map.Entry<String, Map<String, Object>> entry : jsonMap.entrySet()) {
            Map<String, Object> entity = entry.getValue();

            String entityID = (String) entity.get("entity_id_s");

            if (null == entityID || entityID.isEmpty()) { // check if it is in Solr ID field as a backup
                entityID = (String) entity.get("id");
            }

            String entityType = (String) entity.get("entity_type_s");

            if (null == entityType || entityType.isEmpty()) { // treat entities without a valid type field as "generic" entities
                entityType = "generic";
            }

            // Because the type always defaults to generic, only a missing or empty ID reaches the
            // warning below.
            if (null != entityID && !entityID.equals("") && null != entityType && !entityType.equals("")) {

                String vertexType = GraphUtils.getVertexType(entityType);

                // getVertexType gives an empty type for url fields, so such entities are reported
                // and skipped rather than recorded.
                if (null != vertexType && !vertexType.equals("")) {

                    entityGraph.recordVertex(entityID, vertexType, entity);
                    GraphUtils.updateVertexTypeCounts(entityGraph, vertexType);

                } else {
                    System.out.println("Warning: Unknown vertex type: " + entity);
                }
            } else {
                System.out.println("Warning: Missing ID and/or type field(s) in entity: " + entity);
            }
        }

        entityGraph.storeEdgeDetailsInVertices();
    }

}
