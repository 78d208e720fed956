/*
 * Forwards HEAD, OPTIONS, GET, PUT, POST and DELETE requests that arrive under
 * /solrAdmin/{searchClusterId}/ to the base URI of that search cluster's Solr client. Every
 * handler takes the same steps. It resolves the client through getSolrClient and answers 404 when
 * that yields null. Otherwise it passes the original request URI, the base URI, the rest of the
 * path and the headers to the matching inherited proxy helper. GET, PUT, POST and DELETE carry
 * @Audit with request and response bodies left out, while HEAD and OPTIONS are not audited.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.InputStream;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(value=SolrAdminProxyResource.SERVICE_NAME)
@Path(SolrAdminProxyResource.PATH)
public class SolrAdminProxyResource extends AbstractProxyResource {

  public static final String SERVICE_NAME = "solrAdmin";
  public static final String PATH = "/" + SERVICE_NAME;

  protected final Logger LOG = LoggerFactory.getLogger(SolrAdminProxyResource.class);
  
  /**
   * Resolves a search cluster id to its SolrClient; every handler goes through it by way of
   * getSolrClient.
   */
  private final SearchClusterComponent searchClusterComponent;

  /**
   * Guice supplies the dependencies; the client component and the instance factory are handed to
   * the base class, which performs the actual forwarding.
   */
  @Inject
  public SolrAdminProxyResource(ClientComponent client, ServiceInstanceFactory serviceInstanceFactory, SearchClusterComponent searchClusterComponent) {
    super(client, serviceInstanceFactory);
    this.searchClusterComponent = searchClusterComponent;
  }
  
  /**
   * Turns an IllegalArgumentException from the lookup into null, which each handler maps to 404;
   * any other exception still propagates out of the handler.
   */
  private SolrClient getSolrClient(String searchClusterId) {
    try {
      return searchClusterComponent.getSolrClientForSearchCluster(searchClusterId);
    } catch (IllegalArgumentException e) { }
    return null;
  }
  
  /**
   * The first segment is the cluster id and the rest, which may hold slashes or be empty, becomes
   * path; /solrAdmin/c1/admin/cores gives searchClusterId "c1" and path "admin/cores".
   */
  @Path("{searchClusterId}/{path:.*}")
  @HEAD
  public Response proxyHeadRequestToSolr(
      @PathParam("searchClusterId") String searchClusterId,
      @PathParam("path") String path,
      @Context HttpHeaders headers,
      @Context UriInfo uriInfo) throws Exception {
    SolrClient solrClient = getSolrClient(searchClusterId);
    if (solrClient != null) {
      // This resource uses the no-argument getBaseUri, while the collection proxy calls
      // getBaseUri(true).
      String solrUrl = solrClient.getBaseUri();
      return proxyHeadRequest(uriInfo.getRequestUri(), solrUrl, path, headers);
    } else {
      // No body is sent; an unresolvable cluster id shows only in the status code.
      return Response.status(Response.Status.NOT_FOUND).build();      
    }
  }
  
  @Path("{searchClusterId}/{path:.*}")
  @OPTIONS
  public Response proxyOptionsRequestToSolr(
      @PathParam("searchClusterId") String searchClusterId,
      @PathParam("path") String path,
      @Context HttpHeaders headers,
      @Context UriInfo uriInfo) throws Exception {
    SolrClient solrClient = getSolrClient(searchClusterId);
    if (solrClient != null) {
      String solrUrl = solrClient.getBaseUri();
      return proxyOptionsRequest(uriInfo.getRequestUri(), solrUrl, path, headers);
    } else {
      return Response.status(Response.Status.NOT_FOUND).build();      
    }
  }

  /**
   * Audited with request and response entities excluded, like the PUT, POST and DELETE handlers
   * below.
   */
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Path("{searchClusterId}/{path:.*}")
  @GET
  public Response proxyGetRequestToSolr(
      @PathParam("searchClusterId") String searchClusterId,
      @PathParam("path") String path,
      @Context HttpHeaders headers,
      @Context UriInfo uriInfo) throws Exception {
    SolrClient solrClient = getSolrClient(searchClusterId);
    if (solrClient != null) {
      String solrUrl = solrClient.getBaseUri();
      // GET forwards no body, so the entity argument of the helper is null.
      return proxyGetRequest(uriInfo.getRequestUri(), solrUrl, path, headers, null);
    } else {
      return Response.status(Response.Status.NOT_FOUND).build();      
    }
  }
  
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Path("{searchClusterId}/{path:.*}")
  @PUT
  public Response proxyPutRequestToSolr(
      @PathParam("searchClusterId") String searchClusterId,
      @PathParam("path") String path,
      @Context HttpHeaders headers,
      @Context UriInfo uriInfo,
      InputStream entity) throws Exception {
    SolrClient solrClient = getSolrClient(searchClusterId);
    if (solrClient != null) {
      String solrUrl = solrClient.getBaseUri();
      // The request body stream is passed through without being read here, so the helper is what
      // consumes it.
      return proxyPutRequest(uriInfo.getRequestUri(), solrUrl, path, headers, entity);
    } else {
      return Response.status(Response.Status.NOT_FOUND).build();      
    }
  }
  
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Path("{searchClusterId}/{path:.*}")
  @POST
  public Response proxyPostRequestToSolr(
      @PathParam("searchClusterId") String searchClusterId,
      @PathParam("path") String path,
      @Context HttpHeaders headers,
      @Context UriInfo uriInfo,
      InputStream entity) throws Exception {
    SolrClient solrClient = getSolrClient(searchClusterId);
    if (solrClient != null) {
      String solrUrl = solrClient.getBaseUri();
      // Same as PUT: the body stream goes to the POST helper untouched.
      return proxyPostRequest(uriInfo.getRequestUri(), solrUrl, path, headers, entity);
    } else {
      return Response.status(Response.Status.NOT_FOUND).build();      
    }
  }

  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Path("{searchClusterId}/{path:.*}")
  @DELETE
  public Response proxyDeleteRequestToSolr(
      @PathParam("searchClusterId") String searchClusterId,
      @PathParam("path") String path,
      @Context HttpHeaders headers,
      @Context UriInfo uriInfo) throws Exception {
    SolrClient solrClient = getSolrClient(searchClusterId);
    if (solrClient != null) {
      String solrUrl = solrClient.getBaseUri();
      // DELETE forwards only the request URI, base URI, path and headers.
      return proxyDeleteRequest(uriInfo.getRequestUri(), solrUrl, path, headers);
    } else {
      return Response.status(Response.Status.NOT_FOUND).build();      
    }
  }

}
