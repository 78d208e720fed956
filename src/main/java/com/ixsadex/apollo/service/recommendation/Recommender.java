/*
 * Builds item-to-item recommendations from a Solr-backed graph. getRecommendationResult looks up
 * the seed item, fetches its adjacent vertices and merges their entities with Merger. For each
 * merged target field it writes onto the seed vertex a recommendations list, a weights list and,
 * for non-URL fields, a list of Solr query URLs. It then removes the aggregator fields and trims
 * every list property to maxElementsPerField. getRecommendationResponse wraps the resulting
 * vertex's properties as one document map, and the class keeps no state besides its logger.
 */
package com.ixsadex.apollo.service.recommendation;

import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.common.recommendation.ResponseHeader;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.graphs.SolrStore;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.ixsadex.apollo.graphs.utils.AdjacencyListUtils;
import com.ixsadex.apollo.results.Merger;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Recommender {

    /**
     * Passing -1 as maxElementsPerField turns off trimming in enforceMaxElementsPerField; the
     * value is also passed unchanged to AdjacencyListUtils and EntityFrequency.
     */
    public static final int UNLIMITED_ITEMS = -1;
    private static final Logger LOG = LoggerFactory.getLogger(Recommender.class);

    /**
     * Copies every property of the recommendation vertex into one map, so the response holds at
     * most one document; a missing seed item reaches the caller as the NOT_FOUND RESTError from
     * getRecommendationResult, not as an empty response.
     */
    public RecommendationResponse<Map<String, Object>> getRecommendationResponse(String seedItem, String itemType,
                                                                                 String collection, int maxElementsPerField,
                                                                                 SolrStore solrStore, String solrQueryURL) throws RESTError {
        Vertex recommendationResult = getRecommendationResult(seedItem, itemType, collection, maxElementsPerField,
                                                              solrStore, solrQueryURL);

        RecommendationResponse<Map<String, Object>> response = new RecommendationResponse();
        ResponseHeader responseHeader = new ResponseHeader();
        responseHeader.setQueryParams(null);
        response.setResponseHeader(responseHeader);

        List<Map<String, Object>> results = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();

        // With a null result docResults is left unset rather than set to an empty list.
        if (null != recommendationResult) {
            Set<String> keys = recommendationResult.getPropertyKeys();
            for (String key : keys) {
                result.put(key, recommendationResult.getProperty(key));
            }
            results.add(result);
            response.setDocResults(results);
        }

        return response;
    }

    public Vertex getRecommendationResult(String seedItem, String seedItemType, String collection,
                                          int maxElementsPerField, SolrStore solrStore, String solrQueryUrl) throws RESTError {

        // element will be a vertex or edge based on itemType
        Element seedResult = solrStore.getSingleItem(seedItem, seedItemType, collection);

        if (null != seedResult) {
            // The fields below are written onto this vertex object itself; a copy is made only
            // later in enforceMaxElementsPerField, and only when a limit is given.
            Vertex seedVertex = SolrVertex.getVertexFromElement(seedResult);

            // the seed item itself carries the recommendation fields
            Vertex recommendationResult = seedVertex;

            List<Vertex> adjacencyList = AdjacencyListUtils.getAdjacencyListForType(seedVertex, collection, solrStore, maxElementsPerField);

            // Starts empty so that with no neighbours the loop does nothing and the seed comes
            // back with only stripping and trimming applied.
            Map<String, List<EntityFrequency>> mergedResultEntities = new HashMap<>();

            if (null != adjacencyList && adjacencyList.size() > 0) {
                // merge the related items
                mergedResultEntities = Merger.getMergedEntities(seedItem, seedResult, adjacencyList);
            }

            // now go through the entities and identify target fields after adjacency operation
            for (Map.Entry<String, List<EntityFrequency>> entry : mergedResultEntities.entrySet()) {
                String targetField = entry.getKey();
                // The url_s field gets no recommendations, weights or records at all.
                if (targetField.equals("url_s")) {
                    continue;
                }

                List<EntityFrequency> mergedEntitiesFrequencies = entry.getValue();
                List<String> mergedEntities = EntityFrequency.getEntities(mergedEntitiesFrequencies, maxElementsPerField);
                if (null == mergedEntities || mergedEntities.isEmpty()) {
                    continue;
                }

                // The weights and records field names are derived from this recommendations field
                // name, not from the target field.
                String recommendationsFieldName = FieldUtils.getRelatedFieldName(targetField);
                if (null == recommendationsFieldName || recommendationsFieldName.equals("")) {
                    LOG.warn("Unable to get valid recommendations field name for target field: " + targetField);
                    continue;
                }
                recommendationResult.setProperty(recommendationsFieldName, mergedEntities);

                // set the weights
                List<Integer> mergedFrequencies = EntityFrequency.getFrequencies(mergedEntitiesFrequencies, maxElementsPerField);
                String recommendationsWeightsFieldName = FieldUtils.getWeightsFieldName(recommendationsFieldName);
                recommendationResult.setProperty(recommendationsWeightsFieldName, mergedFrequencies);

                // The check ignores case, so a field such as page_URL_s also gets no records
                // field; getRecordURLs receives the untrimmed frequency list, so the records list
                // can be longer than the entities until enforceMaxElementsPerField cuts it.
                if (!targetField.toLowerCase().contains("url")) {
                    List<String> SolrRecordURLs = getRecordURLs(mergedEntitiesFrequencies, targetField, solrQueryUrl);

                    String recordsFieldName = FieldUtils.getRecordsFieldName(recommendationsFieldName);
                    recommendationResult.setProperty(recordsFieldName, SolrRecordURLs);
                }
            }

            // Stripping runs before trimming, so aggregator fields are never copied into the
            // trimmed vertex.
            recommendationResult = stripAggregatorFields(recommendationResult);
            recommendationResult = enforceMaxElementsPerField(recommendationResult, maxElementsPerField);
            return recommendationResult;
        } else {
            // A seed that the store cannot find for this id, type and collection ends the request
            // with 404 and the general error type.
            throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Unable to find input item: " + seedItem
                                + " of type: " + seedItemType);
        }
    }

    /**
     * Builds one Solr link per entity: the prefix is solrQueryURL plus "entity_id_s:", or
     * "query_orig_s:" when the field's type is "query"; for example the entity "red shoes" on a
     * non-query field becomes solrQueryURL + "entity_id_s:red+shoes". A null or empty list yields
     * an empty list.
     */
    private static List<String> getRecordURLs(List<EntityFrequency> entityFrequencies, String targetField, String solrQueryURL) {
        List<String> entities = new ArrayList<>();
        String queryField = "entity_id_s:";
        String rawType = FieldUtils.getTypeFromField(targetField);
        if (null != rawType && rawType.equals("query")) {
            queryField = "query_orig_s:";
        }
        String solrPrefix = solrQueryURL + queryField;

        if (null != entityFrequencies && entityFrequencies.size() > 0) {
            int numElements = entityFrequencies.size();
            for (int i = 0; i < numElements; i++) {
                EntityFrequency entityFrequency = entityFrequencies.get(i);
                String entity = entityFrequency.getEntity().toString(); // use 'raw' entity value
                try {
                    // Encoded as UTF-8, the charset Solr decodes the URL with.
                    entity = URLEncoder.encode(entity, "UTF-8"); // do a URL encode
                } catch (UnsupportedEncodingException exception) {
                    // If encoding fails, the raw entity is appended unencoded.
                    LOG.warn(exception.toString());
                }
                entities.add(solrPrefix + entity);
            }
        }
        return entities;
    }

    /**
     * Removes each listed aggregator field that is present and returns the same vertex it changed,
     * not a copy.
     */
    public static Vertex stripAggregatorFields(Vertex result) {
        Set<String> keys = result.getPropertyKeys();
        for (String aggregatorField : SignalConstants.aggregatorFields) {
            if (keys.contains(aggregatorField)) {
                result.removeProperty(aggregatorField);
            }
        }
        return result;
    }

    /**
     * Copies every property into a new SolrVertex, cutting each list longer than the limit; with a
     * limit of 3, a five-element list keeps its first three items, a two-element list is kept
     * whole, and non-list values are copied as they are. A limit of 0 empties every list.
     */
    private Vertex enforceMaxElementsPerField(Vertex result, int maxElementsPerField) {
        if (maxElementsPerField == UNLIMITED_ITEMS) {
            return result;
        }

        Vertex processedResult = new SolrVertex();
        Set<String> keys = result.getPropertyKeys();
        for (String key : keys) {
            Object value = result.getProperty(key);
            if (value instanceof List) {
                List list = (List) value;
                if (list.size() > maxElementsPerField) {
                    // subList returns a view backed by the original list, so the trimmed value
                    // still shares storage with the seed vertex's list.
                    list = list.subList(0, maxElementsPerField);
                }
                processedResult.setProperty(key, list);
            } else {
                processedResult.setProperty(key, value);
            }
        }

        return processedResult;
    }
}
