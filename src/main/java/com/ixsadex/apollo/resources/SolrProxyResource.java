/*
 * Makes Solr collections reachable under /solr/{collection}/ by their collection id and forwards
 * GET, POST, PUT and DELETE requests to the Solr cluster that holds the collection. Each handler
 * first looks the id up through CollectionComponent and answers 404 when it is absent. It then
 * asks SearchClusterComponent for that collection's SolrClient, takes getBaseUri(true) as the
 * target and rewrites the path to begin with the collection's Solr name. Last, it calls the
 * inherited proxy helper. A bare GET on /solr answers 200 with no body, and all four forwarding
 * methods are audited with request and response entities left out.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.InputStream;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy HTTP requests to SolrCloud clusters
 */
@ServiceName(value=SolrProxyResource.SERVICE_NAME)
@Path(SolrProxyResource.PATH)
public class SolrProxyResource extends AbstractProxyResource {

  public static final String SERVICE_NAME = "solr";
  public static final String PATH = "/" + SERVICE_NAME;

  /**
   * getClass() names the runtime class, so a subclass would log under its own name.
   */
  protected final Logger LOG = LoggerFactory.getLogger(getClass());

  private final SearchClusterComponent searchClusterComponent;
  /**
   * Maps a public collection id to its Collection model, whose solrParams.name is the collection
   * name inside Solr.
   */
  private final CollectionComponent collectionComponent;

  /**
   * Guice matches parameters by type, so this order, which differs from SolrAdminProxyResource,
   * has no effect on injection; code that calls the constructor directly must follow it.
   */
  @Inject
  public SolrProxyResource(ClientComponent client, SearchClusterComponent searchClusterComponent, ServiceInstanceFactory serviceInstanceFactory, CollectionComponent collectionComponent) {
    super(client, serviceInstanceFactory);
    this.searchClusterComponent = searchClusterComponent;
    this.collectionComponent = collectionComponent;
  }

  /**
   * GET /solr responds 200 with no entity, and nothing is forwarded to Solr.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response ok() {
    return Response.status(Response.Status.OK).build();
  }

  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Path("{collection}/{path:.*}")
  @GET
  public Response proxyRequestToSolr(
                                     @PathParam("collection") String collectionId,
                                     @PathParam("path") String path,
                                     @Context HttpHeaders headers,
                                     @Context UriInfo uriInfo,
                                     InputStream entity) throws Exception
  {
    // The lookup comes first, so an unknown id returns 404 before any Solr client is requested.
    Optional<Collection> collection = collectionComponent.getCollection(collectionId);
    if (!collection.isPresent()) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    // Resolved by the same public collection id, not by the Solr name used for the path below.
    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
    // The base URI comes from the cluster client, while the collection is chosen only by the path
    // prefix added next.
    String solrUrl = solrClient.getBaseUri(true);

    // Prefix the path with the underlying Solr collection name
    path = collection.get().solrParams.name + '/' + path;

    // The id and the Solr name may differ: id "books" with solrParams.name "books_v2" and path
    // "select" sends "books_v2/select" relative to the base URI. Here the body stream is forwarded
    // along with the GET.
    return proxyGetRequest(uriInfo.getRequestUri(), solrUrl, path, headers, entity);
  }

  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Path("{collection}/{path:.*}")
  @POST
  public Response proxyPostRequestToSolr(
                                     @PathParam("collection") String collectionId,
                                     @PathParam("path") String path,
                                     @Context HttpHeaders headers,
                                     @Context UriInfo uriInfo,
                                     InputStream entity) throws Exception
  {
    // Same order as GET: existence check, client lookup, path prefix, then forwarding.
    Optional<Collection> collection = collectionComponent.getCollection(collectionId);
    if (!collection.isPresent()) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }

    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
    String solrUrl = solrClient.getBaseUri(true);

    // Prefix the path with the underlying Solr collection name
    path = collection.get().solrParams.name + '/' + path;

    // The POST body passes to the helper without being read here.
    return proxyPostRequest(uriInfo.getRequestUri(), solrUrl, path, headers, entity);
  }

  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Path("{collection}/{path:.*}")
  @PUT
  public Response proxyPutRequestToSolr(
                                     @PathParam("collection") String collectionId,
                                     @PathParam("path") String path,
                                     @Context HttpHeaders headers,
                                     @Context UriInfo uriInfo,
                                     InputStream entity) throws Exception
  {
    // Unknown ids stop here with 404, as in the other handlers.
    Optional<Collection> collection = collectionComponent.getCollection(collectionId);
    if (!collection.isPresent()) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }

    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
    String solrUrl = solrClient.getBaseUri(true);

    // Prefix the path with the underlying Solr collection name
    path = collection.get().solrParams.name + '/' + path;

    // The PUT body is forwarded as with POST, after the same path rewrite.
    return proxyPutRequest(uriInfo.getRequestUri(), solrUrl, path, headers, entity);
  }

  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Path("{collection}/{path:.*}")
  @DELETE
  public Response proxyDeleteRequestToSolr(
                                        @PathParam("collection") String collectionId,
                                        @PathParam("path") String path,
                                        @Context HttpHeaders headers,
                                        @Context UriInfo uriInfo,
                                        InputStream entity) throws Exception
  {
    // Existence check first, as above, so the DELETE never reaches Solr for an unknown id.
    Optional<Collection> collection = collectionComponent.getCollection(collectionId);
    if (!collection.isPresent()) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }

    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
    String solrUrl = solrClient.getBaseUri(true);

    // Prefix the path with the underlying Solr collection name
    path = collection.get().solrParams.name + '/' + path;

    // The rewritten path reaches proxyDeleteRequest together with the original request URI, the
    // base URI and the headers.
    return proxyDeleteRequest(uriInfo.getRequestUri(), solrUrl, path, headers);
  }

}
