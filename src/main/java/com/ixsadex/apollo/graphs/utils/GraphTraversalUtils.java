/*
 * Walks outward from a source vertex level by level, fetching each vertex's neighbours from Solr
 * and returning each vertex found within a capped number of hops, once per vertex ID.
 * getNeighbourhoodGraph drives the walk, AdjacencyListUtils.getAdjacencyList supplies each
 * vertex's candidates, and getLinkedVertices chooses the entity type used for the Solr lookup of
 * one field's targets. With DEBUG set, each level, candidate list and final result is printed to
 * standard output.
 */
package com.ixsadex.apollo.graphs.utils;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.graphs.SolrStore;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GraphTraversalUtils {

    public static final int DEFAULT_MAX_ELEMENTS_PER_FIELD = 5;

    private static final boolean DEBUG = true;

    private GraphTraversalUtils() { } // this is a utility class that should not be instantiated

    /**
     * The type comes from the field name: one containing queries in lower case maps to query,
     * otherwise one containing docid in any letter case maps to docId, and anything else stays
     * generic.
     */
    public static List<Vertex> getLinkedVertices(String sourceField, List<String> vertexIDs, String collection, SolrStore solrStore) throws RESTError {
        String entityType = "generic";
        
        if (sourceField.contains("queries")) {
            entityType = "query";
            
        } else if (sourceField.toLowerCase().contains("docId".toLowerCase())) {
            entityType = "docId";
        }
        
        return GraphUtils.getVerticesFromSolr(collection, vertexIDs, entityType, solrStore);
    }

    public static List<Vertex> getNeighbourhoodGraph(Vertex source, String collection, SolrStore solrStore, Direction direction, int maxLinkDistance, int maxElementsPerField) throws RESTError {
        List<Vertex> connectedVertices = new ArrayList<>();
        // Index i holds the vertices queued at distance i from the source; one level is added per
        // pass, so the index read below always exists.
        List<List<Vertex>> adjacencyLists = new ArrayList<>();
        List<Vertex> adjacencyList = new ArrayList<>();
        Set<String> visited = new HashSet<>();

        int distanceFromStart = 0;
        // Counts vertices queued but not yet taken from any level; the outer loop stops once it
        // reaches zero.
        int frontierSize = 0;

        // cap the search distance
        if (maxLinkDistance > 5) {
            maxLinkDistance = 5;
        }

        adjacencyList.add(source);
        adjacencyLists.add(distanceFromStart, adjacencyList);
        frontierSize = frontierSize + adjacencyList.size();

        if (DEBUG) {
            System.out.println("\n\n### Starting Traversal\n");
        }

        while (frontierSize > 0) {

            if (DEBUG) {
                System.out.println("distanceFromStart: " + distanceFromStart + " maxLinkDistance: " + maxLinkDistance);
            }

            // Levels 0 through maxLinkDistance are processed, so with a limit of 1 the source and
            // its direct neighbours are returned; neighbours found from level 1 are queued at
            // level 2 but never added. A negative limit returns an empty list.
            if (distanceFromStart > maxLinkDistance) {
                if (DEBUG) {
                    System.out.println("Final list of connected vertices: " + SolrVertex.getVertexRecordIDs(connectedVertices));
                    System.out.println("\n### Finished Traversal\n");
                }

                break;
            }

            adjacencyList = adjacencyLists.get(distanceFromStart);
            // The whole level is subtracted up front because the inner loop drains it.
            frontierSize = frontierSize - adjacencyList.size();
            adjacencyLists.add(distanceFromStart + 1, new ArrayList<>()); // pre-adding the next level in the stack to avoid having to check for indexes

            if (DEBUG) {
                System.out.println("Adjacency List (just removed from adjacencyLists): ");
                System.out.println(SolrVertex.getVertexRecordIDs(adjacencyList));
            }

            while (adjacencyList.size() > 0) {
                List<Vertex> candidates;
                Vertex vertex = adjacencyList.remove(0);
                String vertexId = (String) vertex.getId();
                String recordID = SolrVertex.getVertexRecordID(vertex);

                // A vertex can be queued more than once, since visited is only marked when it is
                // dequeued, so this check keeps connectedVertices free of repeats.
                if (!visited.contains(vertexId)) {
                    connectedVertices.add(vertex);
                }

                visited.add(vertexId); // add to the visited list regardless of whether it's already in the visited list or not

                // Null field names make getAdjacencyList use the vertex's own property keys
                // filtered by direction.
                candidates = AdjacencyListUtils.getAdjacencyList(vertex, collection, solrStore, direction, maxElementsPerField, null);

                if (DEBUG) {
                    System.out.println("Candidate List for Record ID: " + recordID);
                    System.out.println(SolrVertex.getVertexRecordIDs(candidates));
                }

                // walk this candidate list and add only unseen (unvisited) vertices to the unSeenList

                List<Vertex> unSeenList = new ArrayList<>();

                for (int i = 0; i < candidates.size(); i++) {
                    Vertex adjacentVertex = candidates.get(i);
                    String adjacentVertexId = (String) adjacentVertex.getId();
                    String adjacentRecordId = SolrVertex.getVertexRecordID(adjacentVertex);

                    // Candidates already dequeued are dropped here; those only queued are not yet
                    // in visited and pass.
                    if (!visited.contains(adjacentVertexId)) {
                        unSeenList.add(adjacentVertex);

                    } else if (DEBUG) {
                        System.out.println("Already visited: " + adjacentRecordId);
                    }
                }

                if (unSeenList.size() > 0) {
                    adjacencyLists.get(distanceFromStart + 1).addAll(unSeenList); // pushing the unSeenList to the next adjacencyList
                    frontierSize = frontierSize + unSeenList.size();

                    if (DEBUG) {
                        System.out.println("Pushed unSeenList onto adjacencyLists for distance: " + (distanceFromStart + 1));
                        System.out.println(SolrVertex.getVertexRecordIDs(unSeenList));
                    }
                }
            }
            ++distanceFromStart;
        }

        return connectedVertices;

    }

}
