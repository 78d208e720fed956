/*
 * Fetches entities from Solr collections through the injected SearchClusterComponent. getItemsByID
 * builds an ID query with SolrUtils, streams the matches through a callback via getResults, and
 * reorders them to follow the requested IDs; getSingleItem wraps it for a single ID.
 * SolrServerException and IOException from the query both become a RESTError with status 500.
 */
package com.ixsadex.apollo.graphs;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.graphs.utils.SolrUtils;
import com.ixsadex.apollo.solr.SolrDocumentCallback;
import com.tinkerpop.blueprints.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrStore
{
  private static final Logger LOG = LoggerFactory.getLogger(SolrStore.class);

  /**
   * Sentinel that getResults replaces with MAX_ROWS.
   */
  public static final int UNLIMITED_ROWS = -1;
  public static final int MAX_ROWS = 10000;

  /**
   * Only the first 20 IDs are queried, so a request for 25 IDs returns matches for the first 20 at
   * most.
   */
  public static final int MAX_QUERY_ELEMENTS = 20;

  private final SearchClusterComponent
    searchClusterComponent;

  @Inject
  public SolrStore(SearchClusterComponent searchClusterComponent)
    throws Exception
  {
    this.searchClusterComponent = searchClusterComponent;
  }

  /**
   * Returns null when the lookup yields nothing.
   */
  public Element getSingleItem(String item, String itemType, String collection)
    throws RESTError
  {
    Element itemResult = null;

    List<String> ids = new ArrayList<String>();
    ids.add(item);

    List<Element> itemResults = getItemsByID(collection, ids, itemType);

    if (null != itemResults && itemResults.size() > 0)
      itemResult = itemResults.get(0);

    return itemResult;
  }

  public List<Element> getItemsByID(String collection, List<String> ids, String elementType)
    throws RESTError
  {
    List<Element> results = new ArrayList<Element>();

    // The ID field is entity_id_s by default. For docId it becomes doc_id_s unless the collection
    // ends in _signals_aggr, and for unknown or generic it becomes id. For example, docId against
    // "x_signals_aggr" keeps entity_id_s.
    String idType = "entity_id_s";

    if (ids.size() > 0)
    {
      if (elementType.equals("docId"))
      {
        if (!collection.endsWith("_signals_aggr"))
          idType = "doc_id_s";
      }

      if (elementType.equals("unknown") || elementType.equals("generic"))
        idType = "id";

      // Limit requests to max query elements value
      if (ids.size() > MAX_QUERY_ELEMENTS)
        ids = ids.subList(0, MAX_QUERY_ELEMENTS);

      String query = SolrUtils.generateIDQuery(ids, elementType, idType);

      // get the items
      results = getResults(collection, query, UNLIMITED_ROWS);

      // get the elements in the order they appear in the query
      if (null != elementType && elementType.equals("query"))
        ids = SolrUtils.getElementsFromQuery(query, idType);

      // Reorder elements to match query order
      results = SolrUtils.sortResultsByID(collection, results, ids, idType);
    }

    return results;
  }

  /**
   * Documents are streamed into the callback, and the list it collected is returned once the query
   * call completes.
   */
  public List<Element> getResults(String collection, String query, int maxRows)
    throws RESTError
  {
    SolrDocumentCallback solrDocumentCallback = new SolrDocumentCallback();

    ModifiableSolrParams solrParams = new ModifiableSolrParams();
    solrParams.add("q", query);

    if (maxRows == UNLIMITED_ROWS)
      maxRows = MAX_ROWS;

    solrParams.add("rows", Integer.toString(maxRows));

    try
    {
      LOG.debug("Querying Solr with parameters " + solrParams.toString());

      searchClusterComponent.getSolrServer(collection).queryAndStreamResponse(solrParams, solrDocumentCallback);
    } catch (SolrServerException e)
    { throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e); }
    catch (IOException e)
    { throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e); }

    return solrDocumentCallback.getResults();
  }
}
