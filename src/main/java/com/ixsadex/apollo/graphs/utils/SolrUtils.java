/*
 * Builds and parses Solr ID queries, converts request parameters, forms collection URLs and
 * titles, and reorders results. generateIDQuery joins IDs into an OR query in brackets and
 * getElementsFromQuery splits such a query back into IDs, both using OR_OPERATOR_SUFFIX followed
 * by a space as the separator. The other helpers stand alone: parameter conversion, the set of IDs
 * to exclude for a seed, URL and title building, status parsing and ordering results by requested
 * ID.
 */
package com.ixsadex.apollo.graphs.utils;

import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.graphs.SolrElement;
import com.ixsadex.apollo.results.Merger;
import com.tinkerpop.blueprints.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SolrUtils.class);

    public static final String OR_OPERATOR = "OR";
    public static final String OR_OPERATOR_SUFFIX = " " + OR_OPERATOR;

    private SolrUtils() { } // this is a utility class that should not be instantiated

    public static Map<String, List<String>> convertSolrParamsToMultiMapList(ModifiableSolrParams solrParams) {
        Map<String, List<String>> solrParamsList = new HashMap<>();

        for (String paramName: solrParams.getParameterNames()) {
            // Each parameter name maps to all of its values; Arrays.asList gives a fixed-size list
            // backed by the returned array.
            solrParamsList.put(paramName, Arrays.asList(solrParams.getParams(paramName)));
        }

        return solrParamsList;
    }

    public static String generateIDQuery(List<String> queryElements, String elementType, String idType) {
        String idPrefix = idType + ":";
        String generatedQuery = "";

        StringBuffer buffer = new StringBuffer();
        int numElements = queryElements.size();

        // For IDs a and b with idType id, the buffer holds (id:a OR id:b OR followed by a space;
        // trimming drops the space and the trailing OR is replaced by the closing bracket, giving
        // (id:a OR id:b).
        if (numElements > 1) { // generate a Lucene query that supports brackets
            buffer.append("(");

            for (int i = 0; i < numElements; i++) {
                String element = queryElements.get(i);

                // Query elements are replaced by QueryUtils.getQueryUUID, and getElementsFromQuery
                // does not map them back.
                if (elementType.equals("query")) {
                    element = QueryUtils.getQueryUUID(element);
                }

                buffer.append(idPrefix + element + OR_OPERATOR_SUFFIX + " ");
            }

            generatedQuery = buffer.toString().trim();

            // Every multi-element buffer ends with the operator after trimming, so this branch
            // always closes the bracket.
            if (generatedQuery.endsWith(OR_OPERATOR_SUFFIX)) {
                generatedQuery = generatedQuery.substring(0, generatedQuery.length() - OR_OPERATOR_SUFFIX.length()) + ")";
            }

        } else if (numElements == 1) {
            String element = queryElements.get(0);

            if (elementType.equals("query")) {
                element = QueryUtils.getQueryUUID(element);
            }
            generatedQuery = idPrefix + element;
        }

        return generatedQuery;
    }

    public static List<String> getElementsFromQuery(String query, String idType) {
        List<String> queryElements = new ArrayList<>();
        String idPrefix = idType + ":";

        // A null or empty query gives an empty list.
        if (null != query && !query.equals("")) {

            if (query.startsWith("(") && query.endsWith(")")) { // multiple different sub-entities in a query
                // For (id:a OR id:b) the brackets are stripped, the text split into id:a and id:b,
                // and the prefix removed to give a and b; parts without the prefix are kept as
                // they are.
                query = query.substring(1, query.length() - 1);
                // split on the operator as generateIDQuery joins with it, so an ID holding "OR" stays whole
                String[] elements = query.split(OR_OPERATOR_SUFFIX + " ");

                for (String element: elements) {
                    element = element.trim();

                    if (element.startsWith(idPrefix)) {
                        element = element.substring(idPrefix.length());
                    }
                    queryElements.add(element);
                }

            } else if (query.startsWith(idPrefix)) { // single sub-entity in the query
                query = query.substring(idPrefix.length());
                queryElements.add(query);

            } else { // query without the ID prefix
                queryElements.add(query);
            }
        }

        return queryElements;
    }

    public static Set<String> getSeenEntityIDs(String seedID, Element seedResult, String seedType) {
        Set<String> seenEntityIDs = new HashSet<>();
        // The seed ID is always included; values from the click and query fields are added only
        // for user_id_s seeds.
        seenEntityIDs.add(seedID);

        if (seedType.equals("user_id_s")) { // user IDs can have entities linked by a user (query or click) in the same collection
                                            // that need to be excluded from the personalization results
            seenEntityIDs = SolrElement.addFieldValuesToSet(seenEntityIDs, seedResult, FieldUtils.OUT_CLICKS_FIELD_NAME);
            seenEntityIDs = SolrElement.addFieldValuesToSet(seenEntityIDs, seedResult, FieldUtils.OUT_QUERIES_FIELD_NAME);
        }

        return seenEntityIDs;
    }

    public static String getSolrCollectionURL(SearchClusterComponent searchClusterComponent, String collection) {
        // Gives the client's base URI, a slash, the collection name and a trailing slash;
        // getSolrQueryURL appends query?q= so the caller only adds the query text.
        return searchClusterComponent.getSolrClientForCollection(collection).getBaseUri() + "/" + collection + "/";
    }

    public static String getSolrQueryURL(SearchClusterComponent searchClusterComponent, String collection) {
        return getSolrCollectionURL(searchClusterComponent, collection) + "query?q=";
    }

    public static String generateTitleFromURL(String url) {
        String title = url;
        // Every http or https occurrence is removed, not just a leading scheme, and then every
        // digit.
        title = title.replaceAll("(https|http)", "");
        title = title.replaceAll("\\d", "");

        // Only the last 50 characters are kept, so the end of a long URL survives rather than its
        // start.
        if (title.length() > GraphUtils.MAX_TITLE_LENGTH) {
            title = title.substring(title.length() - GraphUtils.MAX_TITLE_LENGTH);
        }

        title = QueryUtils.cleanup(title, false, true);

        return title;
    }

    @SuppressWarnings("unused")
    public static boolean parseSolrResponseStatus(QueryResponse queryResponse) {
        // A status of 0 in the response header counts as success; a missing status fails on the
        // unboxing cast.
        return (int) queryResponse.getResponseHeader().get("status") == 0;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public static List<Element> sortResultsByID(String collection, List<Element> results, List<String> requestedIDs, String idField) {
        List<Element> sortedResults = new ArrayList<>();
        // Results are placed into slots by the position of their ID in requestedIDs, so requested
        // x, y, z with results z, x comes back as x, z; requested IDs without a result leave empty
        // slots that are skipped at the end.
        Element[] sortedResultArray = new Element [requestedIDs.size()];
        LinkedHashMap<String, Integer> requestedIDMap = new LinkedHashMap<>();

        if (null != results && results.size() > 0) {

            for (int i = 0; i < requestedIDs.size(); i++) {
                // A repeated requested ID keeps only its last position, so only one slot is filled
                // for it.
                requestedIDMap.put(requestedIDs.get(i), i);
            }

            if (collection.endsWith("_signals_aggr")) { // the signals_aggr collection will have aggregated results for all requests -- merge them first
                results = Merger.mergeResults(results, "entity_id_s");
            } else if (collection.endsWith("_stored_parameters")) { // the stored_parameters collection can have several records for the same ID -- merge them
                results = Merger.mergeResults(results, "id");
            }


            for (Element result : results) {
                String id = result.getProperty(idField);

                if (null != id && !id.equals("")) {

                    if (requestedIDMap.containsKey(id)) {
                        int originalPosition = requestedIDMap.get(id);
                        // A later result with the same ID overwrites an earlier one in its slot.
                        sortedResultArray[originalPosition] = result;

                    } else {
                        // Results with IDs that were not requested are logged and dropped.
                        LOG.warn("Unknown ID when sorting results: " + id);
                    }

                }
            }


            for (int i = 0; i < sortedResultArray.length; i++) {
                Element element = sortedResultArray[i];

                if (element != null) {
                    sortedResults.add(element);
                }
            }

        }

        return sortedResults;
    }
}
