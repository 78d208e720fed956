/*
 * Serves per-collection recommendation endpoints under /recommend and a graph view of related
 * items; POST is refused. Each GET handler first bumps a request counter and notes the start time.
 * It then checks that the collection exists and can be loaded, validates its inputs and hands the
 * work to SolrSearch, a new Recommender or a SolrStore graph traversal. In a finally block it adds
 * the elapsed milliseconds to a second counter and, when a response object exists, stamps that
 * time into the response header. An IOException from the backend becomes a generic 500.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Optional;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.client.resources.RecommendationClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.QueryResult;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.common.recommendation.RecommenderQueryParams;
import com.ixsadex.apollo.common.util.JSONUtils;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.graphs.SolrStore;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.ixsadex.apollo.graphs.utils.GraphJSONUtils;
import com.ixsadex.apollo.graphs.utils.GraphTraversalUtils;
import com.ixsadex.apollo.graphs.utils.SolrUtils;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.recommendation.RecommendationErrors;
import com.ixsadex.apollo.service.recommendation.Recommender;
import com.ixsadex.apollo.service.recommendation.solr.SolrSearch;
import com.ixsadex.apollo.usage.source.codahale.UsageMetricRegistry;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("recommend")
@Path("/recommend")
public class RecommendationResource extends AbstractResource implements RecommendationClientResource {

    private final static Logger LOG = LoggerFactory.getLogger(RecommendationResource.class);

    public static final String NAME = "recommend";

    public static final String RECOMMENDER = "recommender";

    /**
     * MetricRegistry.name joins its parts with dots, so this key is
     * recommender.itemsForQuery.counter.rate. The "timer" keys below are read back as plain
     * counters in the constructor, so they gather summed milliseconds, not timer statistics.
     */
    public static final String ITEMS_FOR_QUERY_COUNTER = MetricRegistry.name(RECOMMENDER, "itemsForQuery", "counter", "rate");
    public static final String ITEMS_FOR_QUERY_TIMER = MetricRegistry.name(RECOMMENDER, "itemsForQuery", "timer", "rate");
    public static final String QUERIES_FOR_ITEM_COUNTER = MetricRegistry.name(RECOMMENDER, "queriesForItem", "counter", "rate");
    public static final String QUERIES_FOR_ITEM_TIMER = MetricRegistry.name(RECOMMENDER, "queriesForItem", "timer", "rate");
    public static final String ITEMS_FOR_ITEM_COUNTER = MetricRegistry.name(RECOMMENDER, "itemsForItem", "counter", "rate");
    public static final String ITEMS_FOR_ITEM_TIMER = MetricRegistry.name(RECOMMENDER, "itemsForItem", "timer", "rate");
    public static final String RELATED_ITEMS_COUNTER = MetricRegistry.name(RECOMMENDER, "relatedItems", "counter", "rate");
    public static final String RELATED_ITEMS_TIMER = MetricRegistry.name(RECOMMENDER, "relatedItems", "timer", "rate");
    public static final String GRAPH_COUNTER = MetricRegistry.name(RECOMMENDER, "graph", "counter", "rate");
    public static final String GRAPH_TIMER = MetricRegistry.name(RECOMMENDER, "graph", "timer", "rate");

    /**
     * Backs the three signals-based endpoints: itemsForQuery, queriesForItem and itemsForItem.
     */
    private final SolrSearch solrSearch;
    /**
     * Used by relatedItems, which passes it to the Recommender, and by graph for the seed lookup
     * and traversal.
     */
    private final SolrStore solrStore;
    private final CollectionComponent collectionComponent;
    /**
     * Only used to resolve the Solr query URL handed to the Recommender in relatedItems.
     */
    private final SearchClusterComponent searchClusterComponent;

    private final Counter itemsForQueryCounter;
    /**
     * Receives the elapsed milliseconds of each itemsForQuery call, so its count is total time
     * spent, not a number of calls. The other *Timer counters work the same way for their
     * endpoints.
     */
    private final Counter itemsForQueryTimer;
    private final Counter queriesForItemCounter;
    private final Counter queriesForItemTimer;
    private final Counter itemsForItemCounter;
    private final Counter itemsForItemTimer;
    private final Counter relatedItemsCounter;
    private final Counter relatedItemsTimer;
    private final Counter graphCounter;
    private final Counter graphTimer;

    @Inject
    public RecommendationResource(final ServiceInstanceFactory serviceFactory,
                                  final SolrSearch solrSearch,
                                  final SolrStore solrStore,
                                  final SearchClusterComponent searchClusterComponent,
                                  final CollectionComponent collectionComponent,
                                  final UsageMetricRegistry usageMetricRegistry) throws Exception {
        super(serviceFactory);
        this.solrSearch = solrSearch;
        this.solrStore = solrStore;
        this.searchClusterComponent = searchClusterComponent;
        this.collectionComponent = collectionComponent;
        // MetricRegistry.counter returns the counter already registered under a name or creates
        // it. Every instance built on the same registry therefore adds to the same shared counts.
        this.itemsForQueryCounter = usageMetricRegistry.getMetricRegistry().counter(ITEMS_FOR_QUERY_COUNTER);
        this.itemsForQueryTimer = usageMetricRegistry.getMetricRegistry().counter(ITEMS_FOR_QUERY_TIMER);
        this.queriesForItemCounter = usageMetricRegistry.getMetricRegistry().counter(QUERIES_FOR_ITEM_COUNTER);
        this.queriesForItemTimer = usageMetricRegistry.getMetricRegistry().counter(QUERIES_FOR_ITEM_TIMER);
        this.itemsForItemTimer = usageMetricRegistry.getMetricRegistry().counter(ITEMS_FOR_ITEM_TIMER);
        this.itemsForItemCounter = usageMetricRegistry.getMetricRegistry().counter(ITEMS_FOR_ITEM_COUNTER);
        this.relatedItemsCounter = usageMetricRegistry.getMetricRegistry().counter(RELATED_ITEMS_COUNTER);
        this.relatedItemsTimer = usageMetricRegistry.getMetricRegistry().counter(RELATED_ITEMS_TIMER);
        this.graphCounter = usageMetricRegistry.getMetricRegistry().counter(GRAPH_COUNTER);
        this.graphTimer = usageMetricRegistry.getMetricRegistry().counter(GRAPH_TIMER);

    }

    @Override
    @Audit(enabled = true, inputEntity = false, outputEntity = false)
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/itemsForQuery")
    @Timed
    public RecommendationResponse<DocumentResult> getItemsForQuery(@PathParam("collection") String collection,
                                                                   @QueryParam("q") String query,
                                                                   @QueryParam("rows") @DefaultValue("10") Integer rows,
                                                                   @QueryParam("fq") List<String> filterQueries,
                                                                   @QueryParam("aggrRows") @DefaultValue("100") Integer aggrRows,
                                                                   @QueryParam("aggrType") @DefaultValue("*") String aggrType,
                                                                   @QueryParam("debug") @DefaultValue("false") Boolean debug) throws RESTError {
        // Counted before any validation, so requests later rejected with 404 or 400 are still
        // included.
        itemsForQueryCounter.inc();

        final long startTime = System.currentTimeMillis();
        RecommendationResponse<DocumentResult> response = null;
        try {
            // The existence check comes first so an unknown collection reports 404. If it exists
            // but cannot be loaded, that is an inconsistent state and is reported as 500 below.
            if (!collectionComponent.hasCollection(collection)) {
                throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist");
            }
            Optional<Collection> collectionOptional = collectionComponent.getCollection(collection);
            if (!collectionOptional.isPresent()) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
            }
            final Collection foundCollection = collectionOptional.get();
            final Optional<Feature> signalsFeature = foundCollection.getFeature("signals");
            // A missing "signals" feature and one present but disabled both give the same 404.
            if (!signalsFeature.isPresent() || !signalsFeature.get().enabled) {
                throw new RESTError(Response.Status.NOT_FOUND, RecommendationErrors.DisabledFeature, "Signals feature not enabled for collection");
            }

            // The query is validated only after the collection checks. An empty q on an unknown
            // collection still gets 404, not 400.
            if (query == null || query.isEmpty()) {
                throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullQuery, "Query should not be null or empty");
            }
            // This overload takes all seven request values. rows, aggrRows, aggrType and debug
            // arrive with their defaults (10, 100, "*", false) when the client omits them.
            RecommenderQueryParams queryParams = new RecommenderQueryParams(query, filterQueries, rows, aggrRows, collection, aggrType, debug);
            LOG.debug("Input query parameters for itemsForQuery are " + queryParams.toString());
            response = solrSearch.getItemsFromSolr(queryParams);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
        } finally {
            // Runs on success and on every thrown error. The timer counter always gets the elapsed
            // time, but when validation threw, response is still null and only the metric is
            // updated.
            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;
            itemsForQueryTimer.inc(totalTime);
            if (response != null) {
                response.getResponseHeader().setTotalTime(totalTime);
                // debug is a boxed Boolean but is never null here, thanks to its default of false.
                // In debug mode the aggregation time reported is the whole request time, not a
                // separately measured phase.
                if (debug)
                    response.getDebugInfo().setAggrTime(totalTime);
            }
        }
        return response;
    }


    @Override
    @Audit(enabled = true, inputEntity = false, outputEntity = false)
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/queriesForItem")
    @Timed
    public RecommendationResponse<QueryResult> getQueriesForItem(@PathParam("collection") String collection,
                                                                 @QueryParam("docId") String docId,
                                                                 @QueryParam("rows") @DefaultValue("10") int rows,
                                                                 @QueryParam("aggrType") @DefaultValue("*") String aggrType) throws RESTError {
        // Follows the same sequence as itemsForQuery, but the required input is docId and there is
        // no debug flag.
        queriesForItemCounter.inc();

        final long startTime = System.currentTimeMillis();
        RecommendationResponse<QueryResult> response = null;
        try {
            if (!collectionComponent.hasCollection(collection)) {
                throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist");
            }
            Optional<Collection> collectionOptional = collectionComponent.getCollection(collection);
            if (!collectionOptional.isPresent()) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
            }
            final Collection foundCollection = collectionOptional.get();
            final Optional<Feature> signalsFeature = foundCollection.getFeature("signals");
            if (!signalsFeature.isPresent() || !signalsFeature.get().enabled) {
                throw new RESTError(Response.Status.NOT_FOUND, RecommendationErrors.DisabledFeature, "Signals feature not enabled for collection");
            }
            // Rejects a missing or empty docId with 400, after the collection and signals checks
            // have passed.
            if (docId == null || docId.isEmpty()) {
                throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullDocument, "DocumentId should not be null or empty");
            }
            // The shorter constructor overload carries only docId, rows, collection and aggrType.
            // Filter queries and aggrRows do not apply to this lookup.
            RecommenderQueryParams queryParams = new RecommenderQueryParams(docId, rows, collection, aggrType);
            LOG.debug("Input query parameters for queriesForItem are " + queryParams.toString());
            response = solrSearch.getQueriesFromSolr(queryParams);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
        } finally {
            long endTime = System.currentTimeMillis();
            // totalTime is boxed here; it is unboxed again when passed to inc and setTotalTime.
            Long totalTime = endTime - startTime;
            queriesForItemTimer.inc(totalTime);
            if (response != null) {
                response.getResponseHeader().setTotalTime(totalTime);
            }
        }
        return response;
    }

    @Override
    @Audit(enabled = true, inputEntity = false, outputEntity = false)
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/itemsForItem")
    @Timed
    public RecommendationResponse<DocumentResult> getItemsForItem(@PathParam("collection") String collection,
                                                                  @QueryParam("docId") String docId,
                                                                  @QueryParam("shinglesLimit") @DefaultValue("20") int shinglesLimit,
                                                                  @QueryParam("termsLimit") @DefaultValue("30") int termsLimit,
                                                                  @QueryParam("aggrRows") @DefaultValue("100") int aggrRows,
                                                                  @QueryParam("rows") @DefaultValue("10") int rows,
                                                                  @QueryParam("aggrType") @DefaultValue("*") String aggrType) throws RESTError {
        // Same validation order as the other signals endpoints: collection exists, collection
        // loads, signals enabled, then docId present.
        itemsForItemCounter.inc();

        final long startTime = System.currentTimeMillis();
        RecommendationResponse<DocumentResult> response = null;
        try {
            if (!collectionComponent.hasCollection(collection)) {
                throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist");
            }
            Optional<Collection> collectionOptional = collectionComponent.getCollection(collection);
            if (!collectionOptional.isPresent()) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
            }
            final Collection foundCollection = collectionOptional.get();
            final Optional<Feature> signalsFeature = foundCollection.getFeature("signals");
            if (!signalsFeature.isPresent() || !signalsFeature.get().enabled) {
                throw new RESTError(Response.Status.NOT_FOUND, RecommendationErrors.DisabledFeature, "Signals feature not enabled for collection");
            }
            if (docId == null || docId.isEmpty()) {
                throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullDocument, "DocumentId should not be null or empty");
            }
            // The argument order differs from the method's parameter order (aggrRows before rows,
            // limits after collection), so it must follow the constructor's own signature.
            // Swapping two ints would compile silently.
            RecommenderQueryParams queryParams = new RecommenderQueryParams(docId, aggrRows, rows, collection, shinglesLimit, termsLimit, aggrType);
            LOG.debug("Input query parameters for itemsForItem are " + queryParams.toString());
            response = solrSearch.getItemsForItem(queryParams);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
        } finally {
            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;
            itemsForItemTimer.inc(totalTime);
            if (response != null) {
                response.getResponseHeader().setTotalTime(totalTime);
            }
        }
        return response;
    }

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/relatedItems")
    @Timed
    public RecommendationResponse<Map<String, Object>> getRelatedItems(@PathParam("collection") String collection,
                                                                       @QueryParam("item") String item,
                                                                       @QueryParam("type") String type,
                                                                       @QueryParam("rows") @DefaultValue("10") int rows) throws RESTError {
        relatedItemsCounter.inc();

        final long startTime = System.currentTimeMillis();

        RecommendationResponse<Map<String, Object>> response = null;

        // TODO in the future, don't assume aggregated suffix
        collection = SignalConstants.ensureAggregationSuffix(collection);

        try {
            if (!collectionComponent.hasCollection(collection)) {
                throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist: " + collection);
            }

            Optional<Collection> collectionOptional = collectionComponent.getCollection(collection);
            if (!collectionOptional.isPresent()) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
            }

            // type may be null or empty here; it goes unchecked to the Recommender.
            if (item == null || item.isEmpty()) {
                throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullQuery, "Item should not be null or empty");
            }

            // A new Recommender is built for each request, so no state carries over between calls.
            Recommender recommender = new Recommender();

            // The Solr URL is derived from the search cluster for the rewritten collection name,
            // so it points at the aggregation collection.
            String solrQueryURL = SolrUtils.getSolrQueryURL(searchClusterComponent, collection);

            response = recommender.getRecommendationResponse(item, type, collection, rows, solrStore, solrQueryURL);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
        } finally {
            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;
            relatedItemsTimer.inc(totalTime);
            // As elsewhere, the header time is only set on success. A failed request contributes
            // only to relatedItemsTimer.
            if (response != null) {
                response.getResponseHeader().setTotalTime(totalTime);
            }
        }
        return response;
    }

    /**
     * Unlike the other GETs, this returns a ready-made JSON string, so no response header is
     * stamped with the elapsed time.
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/graph")
    @Timed
    public String graph(@PathParam("collection") String collection,
                        @QueryParam("item") String item,
                        @QueryParam("type") String type,
                        @QueryParam("direction") String direction,
                        @QueryParam("distance") @DefaultValue("2") int distance) throws RESTError {
        graphCounter.inc();

        final long startTime = System.currentTimeMillis();

        String response = "";
        // Vertices are keyed in the output map by this field. Only the "generic" type switches it
        // to "id".
        String keyField = "entity_id_s";
        Direction directionSetting = null;

        // The aggregation suffix is added only for a non-empty name that does not already end in
        // _signals_aggr or _stored_parameters. A name like products_stored_parameters is queried
        // as given. A null or empty name skips the rewrite and goes straight to the existence
        // check.
        if (null != collection
                && !collection.equals("")
                && !collection.endsWith("_signals_aggr")
                && !collection.endsWith("_stored_parameters")) {
            // TODO in the future, don't assume aggregated suffix
            collection = SignalConstants.ensureAggregationSuffix(collection);
        }

        try {
            if (!collectionComponent.hasCollection(collection)) {
                throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist: " + collection);
            }

            Optional<Collection> collectionOptional = collectionComponent.getCollection(collection);
            if (!collectionOptional.isPresent()) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
            }

            if (null == item
                    || item.isEmpty()) {
                throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullQuery, "Item should not be null or empty");
            }

            // A missing or empty type defaults to "generic", which also sets keyField to "id" just
            // below.
            if (null == type
                    || type.isEmpty()) {
                type = "generic";
            }

            if (type.equals("generic")) {
                keyField = "id";
            }

            // Direction is matched case-insensitively by upper-casing before Direction.valueOf.
            // For example "out" becomes OUT, while "sideways" makes valueOf throw
            // IllegalArgumentException, which becomes a 400 naming IN, OUT and BOTH.
            if (null != direction
                    && !direction.equals("")) {
                try {
                    directionSetting = Direction.valueOf(direction.toUpperCase());
                } catch (IllegalArgumentException exception) {
                    throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.InvalidGraphDirection, "Direction must be one of: (IN|OUT|BOTH)");
                }
            }

            // An omitted or empty direction leaves directionSetting null; it then falls back to
            // BOTH and follows edges either way.
            if (null == directionSetting) {
                directionSetting = Direction.BOTH;
            }

            // The seed is found by item and type within the possibly rewritten collection. A
            // missing seed is treated as bad input (400), not as not-found.
            Element seedResult = solrStore.getSingleItem(item, type, collection);

            if (seedResult == null) {
                throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullQuery, "Input item not found");
            }

            Vertex seedVertex = SolrVertex.getVertexFromElement(seedResult);

            // Collects vertices reachable from the seed within distance hops (default 2) in the
            // chosen direction. Each field is capped at the library's default maximum of elements.
            List<Vertex> graph = GraphTraversalUtils.getNeighbourhoodGraph(seedVertex, collection, solrStore, directionSetting, distance, GraphTraversalUtils.DEFAULT_MAX_ELEMENTS_PER_FIELD);

            // Vertices are keyed by keyField. Two vertices sharing the same key value would land
            // on the same map entry.
            Map<String, Map<String, Object>> graphMap = JSONUtils.getMapFromVertexList(graph, keyField);

            // Converts the keyed map to a GraphSON string. The initial empty string is only ever
            // returned if this line is reached, since every failure above throws.
            response = GraphJSONUtils.getGraphSONFromJSON(graphMap);


        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
        } finally {
            // Only the graph timer is updated here; there is no response object to stamp.
            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;
            graphTimer.inc(totalTime);
        }
        return response;
    }

    /**
     * Declared for POST on the base path so such requests get an explicit answer rather than
     * falling through.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public void postRecommendation() throws RESTError {
        // Every call throws 410 Gone. The method never returns normally and no counter is touched.
        throw new RESTError(Response.Status.GONE, RecommendationErrors.RecommendationPOST, "Posting to recommendations is not supported");
    }


}
