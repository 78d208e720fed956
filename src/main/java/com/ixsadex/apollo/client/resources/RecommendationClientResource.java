/*
 * JAX-RS client interface for the recommendation service, registered under "recommend". Every call
 * is a GET scoped to a collection given in the path. Each takes its tuning values as query
 * parameters, and @DefaultValue supplies the value when a parameter is absent. Most calls return a
 * RecommendationResponse typed by the kind of result, such as documents, queries or plain maps.
 * The graph call returns a raw String instead.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.QueryResult;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("recommend")
@Path("/recommend")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface RecommendationClientResource extends StatusClientResource {
    /**
     * Matches items to a free-text query. rows defaults to 10, aggrRows to 100, aggrType to "*"
     * and debug to false. The boxed Integer and Boolean types allow a null argument. fq is a List,
     * so each filter travels as a separate repeated fq parameter.
     */
    @GET
    @Path("{collection}/itemsForQuery")
    RecommendationResponse<DocumentResult> getItemsForQuery(@PathParam("collection") String collection,
                                                            @QueryParam("q") String query,
                                                            @QueryParam("rows") @DefaultValue("10") Integer rows,
                                                            @QueryParam("fq") List<String> filterQueries,
                                                            @QueryParam("aggrRows") @DefaultValue("100") Integer aggrRows,
                                                            @QueryParam("aggrType") @DefaultValue("*") String aggrType,
                                                            @QueryParam("debug") @DefaultValue("false") Boolean debug) throws RESTError;

    /**
     * The reverse lookup: starts from one document id and returns queries. rows is a primitive int
     * with default 10, so it can never be null.
     */
    @GET
    @Path("{collection}/queriesForItem")
    RecommendationResponse<QueryResult> getQueriesForItem(@PathParam("collection") String collection,
                                                          @QueryParam("docId") String docId,
                                                          @QueryParam("rows") @DefaultValue("10") int rows,
                                                          @QueryParam("aggrType") @DefaultValue("*") String aggrType) throws RESTError;

    /**
     * Starts from one document id and returns items. Defaults: shinglesLimit 20, termsLimit 30,
     * aggrRows 100, rows 10, aggrType "*".
     */
    @GET
    @Path("{collection}/itemsForItem")
    RecommendationResponse<DocumentResult> getItemsForItem(@PathParam("collection") String collection,
                                                           @QueryParam("docId") String docId,
                                                           @QueryParam("shinglesLimit") @DefaultValue("20") int shinglesLimit,
                                                           @QueryParam("termsLimit") @DefaultValue("30") int termsLimit,
                                                           @QueryParam("aggrRows") @DefaultValue("100") int aggrRows,
                                                           @QueryParam("rows") @DefaultValue("10") int rows,
                                                           @QueryParam("aggrType") @DefaultValue("*") String aggrType) throws RESTError;

    /**
     * Results are untyped maps rather than DocumentResult or QueryResult. item and type have no
     * default, so the server receives them as null when omitted.
     */
    @GET
    @Path("{collection}/relatedItems")
    RecommendationResponse<Map<String, Object>> getRelatedItems(@PathParam("collection") String collection,
                                                                @QueryParam("item") String item,
                                                                @QueryParam("type") String type,
                                                                @QueryParam("rows") @DefaultValue("10") int rows) throws RESTError;

    /**
     * Returns the graph as a plain String, not a RecommendationResponse. distance defaults to 2
     * when absent; direction has no default.
     */
    @GET
    @Path("{collection}/graph")
    String graph(@PathParam("collection") String collection,
                 @QueryParam("item") String item,
                 @QueryParam("type") String type,
                 @QueryParam("direction") String direction,
                 @QueryParam("distance") @DefaultValue("2") int distance) throws RESTError;
}
