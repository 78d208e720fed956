/*
 * Queries Solr signal-aggregation collections for recommendations. getItemsFromSolr normalizes a
 * query string, searches the aggregation collection for the requested aggregation type, collects
 * the streamed documents through SolrAggregateCallback and returns at most rows of them.
 * getQueriesFromSolr fetches the weighted queries recorded for one document id and sums the
 * weights of repeated queries. getItemsForItem chains the two: it turns those queries into
 * shingles, joins the top shinglesLimit of them with OR into a new query stored on the caller's
 * RecommenderQueryParams, then runs getItemsFromSolr. The injected configuration and search
 * cluster are the only fields, so requests share no per-call data.
 */
package com.ixsadex.apollo.service.recommendation.solr;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.recommendation.CompareQueryResult;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.QueryResult;
import com.ixsadex.apollo.common.recommendation.RecommendationDebugQuery;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.common.recommendation.RecommenderQueryParams;
import com.ixsadex.apollo.common.recommendation.ResponseHeader;
import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.graphs.utils.SolrUtils;
import com.ixsadex.apollo.service.recommendation.RecommendationConfig;
import com.ixsadex.apollo.service.recommendation.RecommendationErrors;
import com.ixsadex.apollo.service.recommendation.utils.ShingleUtils;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both annotations request one shared instance, from Governator and from Guice.
 */
@AutoBindSingleton
@Singleton
public class SolrSearch {

	private static final Logger LOG = LoggerFactory.getLogger(SolrSearch.class);

	/**
	 * Supplies the base Solr parameters, the aggregation collection name for each request
	 * collection, and the rollup field names.
	 */
	private final RecommendationConfig recommendationConfig;
	/**
	 * Resolves the SolrClient for a given signal collection.
	 */
	private final SearchClusterComponent searchClusterComponent;

	@Inject
	public SolrSearch(RecommendationConfig recommendationConfig,
			SearchClusterComponent searchClusterComponent) throws Exception {
		this.recommendationConfig = recommendationConfig;
		this.searchClusterComponent = searchClusterComponent;
	}

        /**
         * The query must be non-null, because contains is called on it before any string
         * concatenation; queries holding a * go through cleanup instead of getCanonicalForm.
         */
        public RecommendationResponse<DocumentResult> getItemsFromSolr(
                        RecommenderQueryParams queryParams) throws RESTError {

                SolrAggregateCallback solrAggregateCallback = new SolrAggregateCallback();
                ResponseHeader responseHeader = new ResponseHeader();

                String query = queryParams.getQuery();
                if (!query.contains("*")) {
                        query = QueryUtils.getCanonicalForm("" + query);
                } else {
                        query = QueryUtils.cleanup("" + query, true, false);
                }

                // Values added below are appended to whatever these configured parameters already
                // hold, while rows uses set and replaces any configured rows value.
                ModifiableSolrParams solrParams = recommendationConfig.getSolrParams();
        
                String solrSignalCollection = recommendationConfig.getSolrSignalAggrCollection(queryParams.getCollection());
                solrParams.add("collection", solrSignalCollection);
                
                solrParams.add("q", query);
                solrParams.add("fl", "id");
                solrParams.add("fl", getRollupFieldName());
                solrParams.add("fl", getRollupWeightFieldName());
                // aggrRows caps how many documents Solr streams back, while rows further down caps
                // how many are returned; with aggrRows 100 and rows 10, up to 100 documents are
                // aggregated and 10 returned.
                solrParams.set("rows", queryParams.getAggrRows());
                solrParams.add("fq", "aggr_type_s:" + queryParams.getAggrType());
                
                // handle the filter queries
                List<String> filterQueries = queryParams.getFilterQueries();

                // Each filter query becomes its own fq, and Solr applies it together with the
                // aggregation-type filter.
                if (filterQueries != null && !filterQueries.isEmpty()) {
                	for(String filterQuery: filterQueries){
                		solrParams.add("fq", filterQuery);
                	}
                }
                
                QueryResponse solrResponse;
                try {
                        LOG.debug("Querying Solr with parameters "
                                        + solrParams.toString());
                        // Documents are handed to the callback as they stream in; any exception
                        // here is rethrown as a 500 RESTError with the general error type.
                        solrResponse = searchClusterComponent.getSolrServer(solrSignalCollection)
                                        .queryAndStreamResponse(solrParams, solrAggregateCallback);
                } catch (Exception e) {
                        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
                                        Errors.General, e);
                }

                RecommendationResponse<DocumentResult> response =
                                new RecommendationResponse();
                responseHeader.setQueryParams(queryParams);
                response.setResponseHeader(responseHeader);

                // The list follows the iteration order of the map the callback builds.
                Map<Object, DocumentResult> documentResults =
                        solrAggregateCallback.getResults();
                List<DocumentResult> weightedDocsList =
                        new ArrayList<>(documentResults.values());

                // handle the rows returned
                int size = weightedDocsList.size();
                int rows = queryParams.getRows();
        		// With 8 aggregated documents, rows 10 returns all 8, rows 5 returns the first 5,
        		// and rows 8 takes subList(0, 8), which is all of them.
        		if (rows > size) {
        			response.setDocResults(weightedDocsList);
        		} else {
        			response.setDocResults(weightedDocsList.subList(0, rows));
        		}
                LOG.debug("Recommendation Response is " + response.toString());
                // Debug output adds Solr's elapsed time and the parameters exactly as they were
                // sent.
                if (queryParams.isDebug()) {
                        RecommendationDebugQuery debugInfo = new RecommendationDebugQuery();
                        debugInfo.setQueryTime(solrResponse.getElapsedTime());
                        debugInfo.setSolrParams(SolrUtils.convertSolrParamsToMultiMapList(solrParams));

                        response.setDebugInfo(debugInfo);
                }
                return response;
        }


        /**
         * - get queries for this item from Solr
         * - extract (name, weight) phrases
         * - convert phrases to weighted shingles
         * - create a big query with shingles. The number of shingles used is
         *   controlled by 'shinglesLimit' parameter
         * - search items using this query
         */
        public RecommendationResponse<DocumentResult> getItemsForItem(
                        RecommenderQueryParams queryParams) throws RESTError {
        		// One map gathers shingles across all phrases, with extractShingles adding each
        		// phrase's weight into it.
        		Map<String, Float> shingles = new HashMap<>();
                StringBuffer solrQuery = new StringBuffer();
                int shinglesCount = 0;

                // get query phrases (i.e. terms + weights) relevant to this item
                RecommendationResponse<QueryResult> termsResponse = getQueriesFromSolr(queryParams);
                // The number of phrases is bounded by the request's rows value, which
                // getQueriesFromSolr uses as its Solr rows.
                List<QueryResult> terms = termsResponse.getItems();

                // generate shingles out of these phrases
                for (QueryResult term : terms) {
                        String query = term.getQuery();
                        ShingleUtils.extractShingles(shingles, query, term.getWeight());
                }

                // sort shingles by its weight
                Map<String, Float> sortedShingles =
                        ShingleUtils.sortShinglesByWeight(shingles);
                LOG.debug("Sorted shingles are " + sortedShingles.toString());

                // iterate top shingles and limit them to 'shinglesLimit' value
                Iterator<String> it = sortedShingles.keySet().iterator();

                // The limit is compared with != below, so a limit of 0 yields an empty query and a
                // negative limit is never reached, which uses every shingle.
                int shinglesLimit = queryParams.getShinglesLimit();

                // deal with the first value separately, then prefix the remaining ones with " OR "
                if (it.hasNext() && shinglesCount != shinglesLimit) {
                        solrQuery.append(it.next());
                        shinglesCount++;
                }

                for(; it.hasNext() && shinglesCount != shinglesLimit; shinglesCount++) {
                        solrQuery.append(" OR ").append(it.next());
                }

                // This overwrites the caller's query; the same params object also carries the
                // collection, aggregation type and rows into the item search.
                queryParams.setQuery(solrQuery.toString());

                // search items using query made out of shingles
                return getItemsFromSolr(queryParams);
        }

        /**
         * Retrieves queries for a given document id.
         * The response is a simple query-->weight mapping, sorted by weight.
         */
        public RecommendationResponse<QueryResult> getQueriesFromSolr(
                        RecommenderQueryParams queryParams) throws RESTError {
                // Keyed by query text so repeated queries merge, and insertion order keeps the
                // first-seen position of each query.
                LinkedHashMap<String, QueryResult> weightedQueriesMap =
                                new LinkedHashMap<>();
                ResponseHeader responseHeader = new ResponseHeader();

                // Built fresh, unlike getItemsFromSolr, so no configured parameters apply here;
                // the document id is escaped so Solr's special characters in it match literally.
                ModifiableSolrParams params = new ModifiableSolrParams();

                // set query, field list and rows
                params.add("q", "doc_id_s:" + ClientUtils.escapeQueryChars(queryParams.getDocId()));
                params.add("fl", "query_s");
                params.add("fl", "id");
                params.add("fl", "weight_d");
                params.add("sort", "weight_d desc");
               	String solrSignalCollection = recommendationConfig.getSolrSignalAggrCollection(queryParams.getCollection());
               	params.add("collection", solrSignalCollection);
                params.add("fq", "aggr_type_s:" + queryParams.getAggrType());
                
                // The same rows value later limits the documents returned by getItemsFromSolr when
                // called through getItemsForItem.
                params.set("rows", queryParams.getRows());

                QueryRequest queryRequest = new QueryRequest(params);
                QueryResponse queryResponse;
                try {
                   	SolrClient solrServer = searchClusterComponent.getSolrServer(solrSignalCollection);
                    LOG.info("Querying Solr with parameters " + params.toString());
                    // Only SolrServerException and IOException are caught and turned into a 500
                    // RESTError.
                    queryResponse = queryRequest.process(solrServer);
                } catch (SolrServerException | IOException e) {
                    throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
                }

                // A response whose status check fails ends the request with 400 and
                // InvalidRequest.
                if (SolrUtils.parseSolrResponseStatus(queryResponse)) {
                        SolrDocumentList docs = queryResponse.getResults();
                        for (SolrDocument doc : docs) {
                                // extract the query, id and weight of each doc
                                String query = Objects.toString(doc.getFieldValue("query_s"), null);
                                Object id = doc.getFieldValue("id");
                                Object w = doc.getFieldValue("weight_d");
                                Float weight = null;
                                
                                // Numeric weights convert directly; other values are parsed as
                                // text, so "2.5" becomes 2.5, and an unparseable value is logged
                                // and leaves the weight null, which skips the document.
                                if (w != null) {
                                	if (w instanceof Number){
                                		weight = ((Number) w).floatValue();
                                	} else {
                                		try{
                                			weight = Float.parseFloat(String.valueOf(w));
                                		}catch(Exception e){
                                        			LOG.warn("-invalid weight " + w);
                                		}
                                	}
                                	
                                }
                                // A document missing the query, the id or a usable weight is skipped.
                                if (id != null && weight != null && query != null) {
                                	QueryResult weightedQuery = new QueryResult(query, weight);
                                	// For example, "shoes" seen first with 2.0 and then with 1.5
                                	// ends as one entry weighing 3.5.
                                	if (weightedQueriesMap.containsKey(query)) {
                                		// increment the weight of this query
                                		QueryResult oldWeight =
                                			weightedQueriesMap.get(query);
                                		float newWeight =
                                			weight + oldWeight.getWeight();
                                		oldWeight.setWeight(newWeight);
                                	} else {
                                		weightedQueriesMap.put(query, weightedQuery);
                                	}
                                } else {
                                	LOG.debug("Could not find the fields query_s, weight_d or id in the Solr document for 'queriesForItem' recommendation ");
                                }
                        }
                        // The final order comes from the CompareQueryResult sort, not from the
                        // insertion order of the map.
                        List<QueryResult> weightedQueriesList =
                                        new ArrayList<>(weightedQueriesMap.values());
                        responseHeader.setQueryParams(queryParams);

                        // sort by weight
                        Collections.sort(weightedQueriesList, new CompareQueryResult());
                        return new RecommendationResponse(responseHeader, weightedQueriesList, null);
                } else {
                        throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.InvalidRequest, "Invalid Request to Solr");
                }
        }

        /**
         * This and the weight field name below are requested through fl in getItemsFromSolr, so
         * each returned document carries the rollup values and their weights.
         */
        private String getRollupFieldName() {
                return recommendationConfig.getRollupFieldName().get();
        }

        private String getRollupWeightFieldName() {
                return recommendationConfig.getRollupWeightFieldName().get();
        }
}
