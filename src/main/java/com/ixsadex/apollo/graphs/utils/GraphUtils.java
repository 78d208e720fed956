/*
 * Maps entity types or field names to vertex type names, reads or creates frequency sets stored on
 * vertices, sums edge frequencies, removes edges, counts vertices per type in an EntityGraph and
 * loads vertices from Solr by ID. The methods share no state and are called from the graph
 * building and traversal code.
 */
package com.ixsadex.apollo.graphs.utils;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.EntityGraph;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.graphs.SolrStore;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphUtils {

    /**
     * Upper bound on the length of titles built in SolrUtils.generateTitleFromURL.
     */
    public static final int MAX_TITLE_LENGTH = 50;

    private GraphUtils() { } // this is a utility class that should not be instantiated

    public static void addAllToVertexList(List<Vertex> targetList, List<Vertex> sourceList) {
        // A null list on either side makes this a no-op rather than an error.
        if (null != targetList && null != sourceList) {
            targetList.addAll(sourceList);
        }
    }

    public static String getVertexType(String input) { // given an entity type or an edge name, this function returns the corresponding vertex type
        if (input.equals("generic")) {
            return input;
        }

        final String rawType = FieldUtils.getTypeFromField(input); // first canonicalize in case the input string is a field name
        String vertexType;

        // An id type returns generic directly, skipping the _s suffix added below.
        if (rawType.equals("id")) {
            return "generic";

        } else if (rawType.equals("url")) {
            vertexType = ""; // no vertex type for URL fields

        } else if (rawType.equals("click") || rawType.equals("docId")) {
            vertexType = "doc_id_s";

        } else if (rawType.endsWith("_id") || rawType.equals("query")) {
            vertexType = rawType; // don't append anything when the type already has the _id suffix

        } else {
            // For example, a raw type user becomes user_id and then user_id_s below; query becomes
            // query_s, while doc_id_s already ends in _s and is left as is.
            vertexType = rawType + "_id";
        }


        if (!vertexType.equals("") && !vertexType.endsWith("_s")) {
            vertexType = vertexType + "_s";
        }

        return vertexType;
    }

    public static Set<EntityFrequency> getEntityFrequencySet(Vertex vertex, String key) {
        Set<EntityFrequency> entityFrequencySet = null;

        Object object = vertex.getProperty(key);
        if (object != null && object instanceof Set) {
            entityFrequencySet = (Set<EntityFrequency>) object;
        }

        // A property holding anything other than a Set is replaced by a new empty set; the
        // returned set is the one stored on the vertex, so additions to it persist there.
        if (null == entityFrequencySet) { // add a new set if one is not already present
            entityFrequencySet = new HashSet<>();
            vertex.setProperty(key, entityFrequencySet);
        }

        return entityFrequencySet;
    }

    public static int getDegreeCount(Vertex vertex, Direction direction) {
        Iterable<Edge> edges = vertex.getEdges(direction);
        int degree = 0;

        for (Edge edge : edges) {
            // Sums each edge's frequency property rather than counting edges, so edges with
            // frequencies 3 and 4 give a degree of 7; an edge without the property fails on the
            // cast.
            int frequency = (int) edge.getProperty("frequency");
            degree += frequency;
        }

        return degree;
    }

    public static void removeAllEdgesFromGraph(Graph graph) {
        Iterable<Edge> edges = graph.getEdges();
        for (Edge edge : edges) {
            graph.removeEdge(edge);
        }
    }

    public static void updateVertexTypeCounts(EntityGraph entityGraph, String vertexType) {
        Map<String, EntityFrequency> vertexTypes = entityGraph.getVertexTypes();

        // The first sighting of a type starts its count at 1; the map belongs to the EntityGraph
        // and is updated in place.
        if (vertexTypes.containsKey(vertexType)) {
            vertexTypes.get(vertexType).incrementAndGet();
        } else {
            vertexTypes.put(vertexType, new EntityFrequency(vertexType, 1, ""));
        }

    }

    public static List<Vertex> getVerticesFromSolr(String collection, List<String> vertexIDs, String vertexType, SolrStore solrStore) {
        List<Vertex> vertices = new ArrayList<>();
        try {
            List<Element> results = solrStore.getItemsByID(collection, vertexIDs, vertexType);
            for (Element result : results) {
                vertices.add(SolrVertex.getVertexFromElement(result));
            }
        } catch (RESTError restError) {
            System.out.println(restError);
        }

        return vertices;
    }
}
