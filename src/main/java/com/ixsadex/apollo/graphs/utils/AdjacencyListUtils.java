/*
 * Collects the neighbour vertices of a source vertex by reading lists of target IDs stored in its
 * properties and fetching those targets from Solr through GraphTraversalUtils.getLinkedVertices.
 * getAdjacencyList picks the fields to read, getAdjacencyListForField fetches one field's targets
 * and appends them, and getAdjacencyListForType picks the fields from the source's entity type.
 * The same list object is passed through every field call, so results from all fields accumulate
 * in field iteration order and are not deduplicated.
 */
package com.ixsadex.apollo.graphs.utils;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.graphs.SolrEdge;
import com.ixsadex.apollo.graphs.SolrStore;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AdjacencyListUtils {

    private AdjacencyListUtils() { } // this is a utility class that should not be instantiated

    public static List<Vertex> getAdjacencyList(Vertex source, String collection, SolrStore solrStore, Direction direction, int maxElementsPerField, Set<String> optionalFieldNames) throws RESTError {
        List<Vertex> adjacencyList = new ArrayList<>();
        // A non-empty field set is used as given, with no direction check; only when it is null or
        // empty are the source's own property keys read, filtered by SolrEdge.validEdgeField.
        if (null != optionalFieldNames && !optionalFieldNames.isEmpty()) {
            for (String fieldName: optionalFieldNames) {
                adjacencyList = getAdjacencyListForField(source, collection, solrStore, fieldName, maxElementsPerField, adjacencyList);
            }

        } else {
            for (String fieldName: source.getPropertyKeys()) {
                if (SolrEdge.validEdgeField(fieldName, direction, optionalFieldNames)) {
                    adjacencyList = getAdjacencyListForField(source, collection, solrStore, fieldName, maxElementsPerField, adjacencyList);
                }
            }

        }

        return adjacencyList;
    }

    public static List<Vertex> getAdjacencyListForField(Vertex source, String collection, SolrStore solrStore, String fieldName, int maxElementsPerField, List<Vertex> adjacencyList) throws RESTError {
        // The property value is taken as a list of target ID strings; when it is absent or empty
        // nothing is fetched and the list comes back as passed in.
        List<String> targetVertexIDs = source.getProperty(fieldName);

        if (null != targetVertexIDs && targetVertexIDs.size() > 0) {
            // Zero or a negative cap means no limit; with 8 IDs and a cap of 5, only the first 5
            // are fetched.
            if (maxElementsPerField > 0 && targetVertexIDs.size() > maxElementsPerField) {
                targetVertexIDs = targetVertexIDs.subList(0, maxElementsPerField);
            }

            List<Vertex> linkedVertices = GraphTraversalUtils.getLinkedVertices(fieldName, targetVertexIDs, collection, solrStore);
            GraphUtils.addAllToVertexList(adjacencyList, linkedVertices); // add all neighbour vertices to adjacency list
        }

        return adjacencyList;
    }

    public static List<Vertex> getAdjacencyListForType(Vertex source, String collection, SolrStore solrStore, int maxElementsPerField) throws RESTError {
        List<Vertex> adjacencyList = new ArrayList<>();

        // Returns an empty list when the source is null or has no non-empty entity_type_s value.
        if (null != source) {
            Set<String> keys = source.getPropertyKeys();
            if (keys.contains("entity_type_s")) {

                String sourceType = source.getProperty("entity_type_s");
                if (null != sourceType && !sourceType.equals("")) {

                    // If FieldUtils gives a null or empty set for the type, getAdjacencyList falls
                    // back to the source's property keys filtered for Direction.BOTH.
                    Set<String> sourceFields = FieldUtils.getSourceFieldNames(sourceType);
                    adjacencyList = getAdjacencyList(source, collection, solrStore, Direction.BOTH, maxElementsPerField, sourceFields);

                }
            }
        }

        return adjacencyList;
    }

}
