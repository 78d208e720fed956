/*
 * Merges graph search results that share a grouping-field value into single vertices, and builds
 * ranked lists of linked entities around a seed. mergeResults groups elements with
 * getGroupedElements and folds each group's properties together. It then rebuilds a vertex through
 * getMergedElement, which turns accumulated entity-frequency maps into lists sorted by frequency.
 * getMergedEntities walks the seed and its adjacent vertices and lets Ranker add rank-based
 * weights for each target field. It then drops the entities the seed has already seen and sorts
 * the rest.
 */
package com.ixsadex.apollo.results;

import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.graphs.SolrElement;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.ixsadex.apollo.graphs.utils.SolrUtils;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Merger {
    private Merger() { }
    /**
     * Returns the input list itself when it is null or has fewer than two elements. Otherwise the
     * output follows the order in which each group value first appears, and a group of one keeps
     * its original element unchanged.
     */
    public static List<Element> mergeResults(List<Element> results, String groupingField) {

        List<Element> mergedResults = new ArrayList<Element>();

        if (null != results && results.size() > 1) {

            Map<String, List<Element>> groupedElements = getGroupedElements(results, groupingField);

            for (Map.Entry<String, List<Element>> entry : groupedElements.entrySet()) {
                List<Element> individualElementsList = entry.getValue();
                if (individualElementsList.size() > 1) {
                    // Within a group, plain property values from later elements overwrite earlier
                    // ones, while entity-frequency fields are accumulated across all elements of
                    // the group.
                    Map<String, Object> mergedProperties = new HashMap<String, Object>();
                    for (int i = 0; i < individualElementsList.size(); i++) {
                        Element individualElement = individualElementsList.get(i);
                        Set<String> fieldNames = individualElement.getPropertyKeys();
                        for (String fieldName : fieldNames) {

                            List<EntityFrequency> entityFrequencies = EntityFrequency.getEntityFrequencies(individualElement, fieldName);

                            if (!entityFrequencies.isEmpty()) {
                                EntityFrequency.updateEntityFrequencies(mergedProperties, fieldName, entityFrequencies);
                            } else {
                                // Fields ending in _counts_is are dropped when they yield no
                                // entity frequencies.
                                if (!fieldName.endsWith("_counts_is")) {
                                    Object fieldValue = individualElement.getProperty(fieldName);
                                    // A value that is already a non-empty list of EntityFrequency
                                    // objects is accumulated the same way instead of overwriting
                                    // what earlier elements contributed.
                                    if (fieldValue instanceof List && !((List)fieldValue).isEmpty() && ((List)fieldValue).get(0) instanceof EntityFrequency) {
                                        entityFrequencies = (List<EntityFrequency>) fieldValue;
                                        EntityFrequency.updateEntityFrequencies(mergedProperties, fieldName, entityFrequencies);
                                    } else {
                                        mergedProperties.put(fieldName, fieldValue);
                                    }
                                }

                            }
                        }
                    }

                    Element mergedElement = getMergedElement(mergedProperties);
                    mergedResults.add(mergedElement);
                } else {
                    mergedResults.add(individualElementsList.get(0));
                }
            }
        } else {
            mergedResults = results;
        }

        return mergedResults;
    }

    /**
     * Treats any Map value as entity frequencies keyed by entity and stores it as a list sorted by
     * frequency order. Other values are copied unchanged, and the new vertex's id is derived from
     * the finished property map.
     */
    public static Element getMergedElement(Map<String, Object> mergedProperties) {
        Map<String, Object> finalProperties = new HashMap<>();

        for (Map.Entry<String, Object> fieldEntry : mergedProperties.entrySet()) {
            String fieldName = fieldEntry.getKey().toString();
            Object fieldValue = fieldEntry.getValue();

            if (fieldValue instanceof Map) {
                Map<String, EntityFrequency> entityFrequenciesMap = (Map<String, EntityFrequency>)fieldValue;
                List<EntityFrequency> sortedEntityFrequencies = EntityFrequency.getSortedListFromMap(entityFrequenciesMap, EntityFrequency.FREQUENCY_ORDER);
                EntityFrequency.storeEntityFrequencies(finalProperties, fieldName, sortedEntityFrequencies);
            } else {
                finalProperties.put(fieldName, fieldValue);
            }
        }

        String elementID = SolrElement.getElementID(finalProperties);
        return new SolrVertex(finalProperties, elementID);
    }

    /**
     * Groups elements by their grouping-field value in first-seen order, so elements with equal
     * values share one list in their input order.
     */
    public static Map<String, List<Element>> getGroupedElements(List<Element> elements, String groupingField) {
        Map<String, List<Element>> groupedElements = new LinkedHashMap<String, List<Element>>();

        for (Element element : elements) {
            String groupingFieldValue = element.getProperty(groupingField);
            List<Element> fieldElements = new ArrayList<>();
            if (groupedElements.containsKey(groupingFieldValue)) {
                fieldElements = groupedElements.get(groupingFieldValue);
                fieldElements.add(element);
            } else {
                fieldElements.add(element);
                groupedElements.put(groupingFieldValue, fieldElements);
            }
        }

        return groupedElements;
    }

    /**
     * Collects the linked entities of the seed and its adjacent vertices per target field,
     * weighted by rank, without the entities the seed has already seen.
     */
    public static Map<String, List<EntityFrequency>> getMergedEntities(String seedID, Element seedResult, List<Vertex> adjacencyList) {
        String seedResultType = seedResult.getProperty("entity_type_s");
        Set<String> seenEntityIDs = SolrUtils.getSeenEntityIDs(seedID, seedResult, seedResultType);

        Map<String, List<EntityFrequency>> mergedResultsMap = new HashMap<>();

        // Add seedResult to start of adjacencyList in case an adjacent vertex has additional info
        adjacencyList.add(0, SolrVertex.getVertexFromElement(seedResult));

        if (null != adjacencyList && !adjacencyList.isEmpty()) {

            Map<String, LinkedHashMap<String, EntityFrequency>> targetResultsMap = new HashMap<>();
            // Only the target fields for the seed's entity type are collected, each starting with
            // an empty insertion-ordered map.
            Set<String> targetFields = FieldUtils.getTargetFieldNames(seedResultType);

            for (String targetField : targetFields) {
                LinkedHashMap<String, EntityFrequency> linkedEntities = new LinkedHashMap<>();
                targetResultsMap.put(targetField, linkedEntities);
            }

            // The list index doubles as the result rank. The seed sits at index 0, so its entities
            // get the largest weights, and an entity found on several vertices adds up the weights
            // from each.
            for (int adjacencyListIndex = 0; adjacencyListIndex < adjacencyList.size(); adjacencyListIndex++) {
                Vertex adjacentVertex = adjacencyList.get(adjacencyListIndex);
                Set<String> adjacentFieldNames = adjacentVertex.getPropertyKeys();
                for (String targetField : targetFields) {
                    if (adjacentFieldNames.contains(targetField)) {
                        List<String> targetEntities = FieldUtils.getFieldValueList(targetField, adjacentVertex);
                        LinkedHashMap<String, EntityFrequency> linkedEntities = targetResultsMap.get(targetField);
                        Ranker.updateLinkedEntityWeights(linkedEntities, targetEntities, targetField, adjacencyListIndex);
                    }
                }
            }

            for (Map.Entry<String, LinkedHashMap<String, EntityFrequency>> entry : targetResultsMap.entrySet() ) {

                String targetField = entry.getKey();
                LinkedHashMap<String, EntityFrequency> linkedEntities = entry.getValue();

                // drop entities the seed has already seen
                linkedEntities = EntityFrequency.removeItemsFromMap(linkedEntities, seenEntityIDs);

                // Every target field of the seed's type gets an entry in the result, even when no
                // vertex carried that field.
                List<EntityFrequency> sortedResultEntities = EntityFrequency.getSortedListFromMap(linkedEntities, EntityFrequency.FREQUENCY_ORDER);
                mergedResultsMap.put(targetField, sortedResultEntities);
            }
        }

        return mergedResultsMap;
    }
}
