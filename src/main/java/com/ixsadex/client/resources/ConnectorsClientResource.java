/*
 * Describes the connectors service's HTTP endpoints as a JAX-RS interface: the verb and @Path
 * annotations pick a route under /connectors, @PathParam and @QueryParam arguments fill the URL,
 * and an unannotated argument is the request body, JSON unless a method overrides @Consumes.
 * Because the interface carries @ServiceName, EventBusDependencyManager treats it as a client
 * resource, asking the resource source for it when a @WhenReady method needs one. The routes cover
 * service status, connector plugins and their schema types, jobs, data sources with their stored
 * tables and items, plugin resources, security filters, history and usage counts.
 */
package com.ixsadex.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.common.models.Resource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.DataSourceValidationException;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Client view of the connectors service (ConnectorsResource), under /connectors.
 */
@ServiceName("connectors")
@Path("/connectors")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public interface ConnectorsClientResource {

  // GET on status; the same path also takes PUT for reset and DELETE for connectorsShutdown.
  @GET
  @Path("status")
  ServiceStatus.ServiceStatusSet getStatus();

  // Has no @Path, so it maps to GET on /connectors itself.
  @GET
  Set<String> getConnectorTypes0() throws RESTError;

  // A missing initRegistry query parameter binds as false, the JAX-RS default for a primitive.
  @PUT
  @Path("status")
  void reset(@QueryParam("initRegistry") boolean initRegistry) throws RESTError;

  @DELETE
  @Path("status")
  void connectorsShutdown() throws RESTError;

  @GET
  @Path("plugins")
  Set<String> getConnectorTypes() throws RESTError;

  @GET
  @Path("pluginsByCategory")
  Map<String, Map<String, Collection<Map<String, String>>>> getConnectorTypesByCategory() throws RESTError;

  @POST
  @Path("plugins")
  boolean initConnector(@QueryParam("alias") String alias,
                        @QueryParam("class_name") String className) throws RESTError;

  // Unlike the plugin routes below, the connector is a query parameter here, not a path segment;
  // dry_run is false when omitted.
  @DELETE
  @Path("plugins")
  List<String> close(@QueryParam("connector") String connectorController,
                     @QueryParam("collection") String collection,
                     @QueryParam("dry_run") boolean dryRun) throws RESTError;

  // Routes from here on nest under plugins/{connector}, and each binds that segment to its
  // connector argument.
  @GET
  @Path("plugins/{connector}")
  Set<String> getConnectorSpecs0(@PathParam("connector") String connector) throws RESTError;

  @GET
  @Path("plugins/{connector}/types")
  Set<String> getConnectorSchemaTypes(@PathParam("connector") String connector) throws RESTError;

  @GET
  @Path("plugins/{connector}/types/{type}")
  ObjectType getConnectorSchemaType(@PathParam("connector") String connector, @PathParam("type") String type) throws RESTError;

  // PUT on plugins/{connector} itself; the close flag binds as false when absent.
  @PUT
  @Path("plugins/{connector}")
  void setClosing(@PathParam("connector") String connectorController,
                  @QueryParam("collection") String collection,
                  @QueryParam("close") boolean close) throws RESTError;

  // Overloads the no-path reset by parameter list; each overload keeps its own verb and path.
  @PUT
  @Path("plugins/{connector}/state")
  Map<String, Object> reset(@PathParam("connector") String connectorController,
                            @QueryParam("collection") String collection) throws RESTError;

  // Shares the jobs/{id} template with getJobStatus and stopJob, but its argument is named dsId
  // rather than jobId.
  @POST
  @Path("jobs/{id}")
  JobStatus startJob(@PathParam("id") String dsId) throws RESTError;

  @GET
  @Path("jobs")
  List<JobStatus> listJobs(@QueryParam("connector") String connectorController) throws RESTError;

  @GET
  @Path("jobs/{id}")
  JobStatus getJobStatus(@PathParam("id") String jobId) throws RESTError;

  @GET
  @Path("jobs/{id}/pipeline")
  Map<String, Object> getPipelineStats(@PathParam("id") String jobId) throws RESTError;

  // wait_time binds as 0 and abort as false when omitted.
  @DELETE
  @Path("jobs/{id}")
  boolean stopJob(@PathParam("id") String jobId,
                  @QueryParam("abort") boolean abort,
                  @QueryParam("wait_time") long waitTime) throws RESTError;

  // Fully qualified because a bare Error would resolve to java.lang.Error, which every Java file
  // imports implicitly.
  @DELETE
  @Path("jobs")
  List<com.ixsadex.connectors.Error> finishAllJobs(@QueryParam("connector") String connectorController,
                                                   @QueryParam("collection") String collection,
                                                   @QueryParam("abort") boolean abort,
                                                   @QueryParam("wait_time") long wait) throws RESTError;

  // The unannotated DataSource is the JSON request body; a DataSource is read back from the
  // response.
  @POST
  @Path("datasources")
  DataSource addDataSource(DataSource ds) throws RESTError;

  @GET
  @Path("datasources/{id}")
  DataSource getDataSource(@PathParam("id") String dsId) throws RESTError;

  @GET
  @Path("datasources")
  List<DataSource> getDataSources(@QueryParam("collection") String collection) throws RESTError;

  @DELETE
  @Path("datasources/{id}")
  void removeDataSource(@PathParam("id") String dsId,
                        @QueryParam("force") boolean force) throws RESTError;

  @DELETE
  @Path("datasources")
  List<String> removeDataSources(@QueryParam("collection") String collection,
                                 @QueryParam("force") boolean force) throws RESTError;

  // Takes the id from the path and the body as a separate DataSource, and declares the validation
  // exception that addDataSource does not.
  @PUT
  @Path("datasources/{id}")
  boolean updateDataSource(@PathParam("id") String dsId, DataSource ds) throws DataSourceValidationException, RESTError;

  @GET
  @Path("plugins/{connector}/resources")
  List<Resource> listResources(@PathParam("connector") String connectorController,
                               @QueryParam("collection") String collection,
                               @QueryParam("id") String dsId) throws RESTError;

  // Overrides the interface-level JSON @Consumes; the unannotated form is sent as the multipart
  // body.
  @POST
  @Path("plugins/{connector}/resources/{name}")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  void uploadResource(@PathParam("connector") String connectorController,
                      @PathParam("name") String name,
                      @QueryParam("collection") String collection,
                      @QueryParam("id") String dsId,
                      FormDataMultiPart form) throws RESTError;

  @DELETE
  @Path("plugins/{connector}/resources/{name}")
  void deleteResource(@PathParam("connector") String connectorController,
                      @PathParam("name") String name,
                      @QueryParam("collection") String collection,
                      @QueryParam("id") String dsId) throws RESTError;

  // Returns the response body as a stream instead of a mapped object.
  @GET
  @Path("plugins/{connector}/resources/{name}")
  InputStream openResource(@PathParam("connector") String connectorController,
                           @PathParam("name") String name,
                           @QueryParam("collection") String collection,
                           @QueryParam("id") String dsId) throws RESTError;

  // The collection is a path segment while the user name travels as the username query parameter.
  @GET
  @Path("security_filter/{collection}")
  SecurityFilter buildSecurityFilter(@PathParam("collection") String collection,
                                     @QueryParam("username") String user) throws RESTError;

  // UnsupportedOperationException is unchecked, so listing it obliges no caller to handle it.
  @DELETE
  @Path("datasources/{id}/output")
  void deleteOutputData(@PathParam("id") String dsId) throws UnsupportedOperationException, RESTError;

  @GET
  @Path("datasources/{id}/db")
  Map<String, Object> getDb(@PathParam("id") String dsId) throws RESTError;

  @DELETE
  @Path("datasources/{id}/db")
  void dropDb(@PathParam("id") String dsId) throws RESTError;

  @GET
  @Path("datasources/{id}/db/{table}")
  Map<String, Object> getTableStats(@PathParam("id") String dsId,
                                    @PathParam("table") String table) throws RESTError;

  @DELETE
  @Path("datasources/{id}/db/{table}")
  boolean dropTable(@PathParam("id") String dsId,
                    @PathParam("table") String table) throws RESTError;

  // start is passed as a String key (startKey), not a numeric offset; rows binds as 0 when
  // omitted.
  @GET
  @Path("datasources/{id}/db/{table}/items")
  Map<String, Object> getItems(@PathParam("id") String dsId,
                               @PathParam("table") String table,
                               @QueryParam("start") String startKey,
                               @QueryParam("rows") int rows) throws RESTError;

  // Returns Object because this interface does not fix the stored item's shape.
  @GET
  @Path("datasources/{id}/db/{table}/items/{item}")
  Object getItem(@PathParam("id") String dsId,
                 @PathParam("table") String table,
                 @PathParam("item") String item) throws RESTError;

  @DELETE
  @Path("datasources/{id}/db/{table}/items/{item}")
  void deleteItem(@PathParam("id") String dsId,
                  @PathParam("table") String table,
                  @PathParam("item") String item) throws RESTError;

  // Both flags bind as false when absent; input is the request body.
  @PUT
  @Path("validation")
  DataSource validateDataSource(@QueryParam("remove_unknown_props") boolean removeUnknownProps,
                                @QueryParam("verify_access") boolean verifyAccess,
                                DataSource input) throws DataSourceValidationException, RESTError;

  // Parameter order here is independent of the URL: cumulative is a query parameter and id a path
  // segment.
  @GET
  @Path("history/{id}")
  List<Map<String, Object>> getHistory(@QueryParam("cumulative") boolean cumulative,
                                       @PathParam("id") String id) throws RESTError;

  @DELETE
  @Path("history/{id}")
  void removeHistory(@PathParam("id") String id) throws RESTError;

  @GET
  @Path("usage")
  Map<String, Long> getUsageNumbers() throws RESTError;
}
