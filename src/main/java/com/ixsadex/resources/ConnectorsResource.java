/*
 * Serves the connector service over JAX-RS under /connectors, covering connector plugins and their
 * schema types, jobs, data sources, uploaded resources, a per-data-source key/value store, history
 * and usage counts. Nearly every endpoint passes its path and query values straight to the
 * injected ConnectorManager and turns any exception into a RESTError with status 500 and
 * Errors.General. Validation failures become RESTValidationError, and a JobStateException on
 * removal becomes 409. A job store created in the constructor records a data source id when its
 * job starts, and the two removal endpoints delete that entry after the manager succeeds.
 * Request-scoped container objects are exposed through the getters at the end.
 */
package com.ixsadex.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.rest.MultiPartFormUtils;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.service.stateful.StatefulResource;
import com.ixsadex.client.resources.ConnectorsClientResource;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.common.models.Resource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.ConnectorManager;
import com.ixsadex.connectors.ConnectorManager.ConnectorStatus;
import com.ixsadex.connectors.DataSourceValidationException;
import com.ixsadex.connectors.JobStateException;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.db.DbVisitor;
import com.ixsadex.connectors.security.ConnectorsSecurityEnforcer;
import com.ixsadex.utils.RandomId;

import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.inject.Provider;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.server.ExtendedUriInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class-level Produces and Consumes make JSON the default body format for every endpoint;
 * uploadResource overrides Consumes with multipart form data.
 */
@ServiceName("connectors")
@Path("/connectors")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ConnectorsResource extends AbstractResource implements ConnectorsClientResource, StatefulResource {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectorsResource.class);

  // Backend for almost every endpoint; only buildSecurityFilter goes to securityEnforcer instead,
  // and the db endpoints use the ConnectorDb that this manager returns.
  private final ConnectorManager mgr;
  private final ConnectorsSecurityEnforcer securityEnforcer;
  // Keyed by data source id, with this service's URI as the value; written only by saveOrQueueJob
  // and cleaned up by removeDataSource and removeDataSources.
  private final ItemStore<String> jobStore;
  private final ServiceInstanceFactory serviceFactory;

  // These fields are set by the JAX-RS container after construction, not by the constructor, so
  // none of them can be used from inside the constructor.
  @Context
  private ExtendedUriInfo uriInfo;
  @Context
  private ServletContext servletContext;
  // A Provider rather than a direct field, so each get() in the getters below resolves the request
  // and response current at call time instead of ones fixed at injection.
  @Context
  private Provider<ContainerRequestContext> containerRequest;
  @Context
  private Provider<HttpServletResponse> containerResponse;

  @Inject
  public ConnectorsResource(ServiceInstanceFactory serviceFactory,
                            ConnectorManager mgr,
                            StatefulJobStoreFactory jobStoreFactory,
                            ConnectorsSecurityEnforcer securityEnforcer) throws Exception {
    super(serviceFactory);
    this.mgr = mgr;
    this.securityEnforcer = securityEnforcer;
    this.serviceFactory = serviceFactory;
    // Built once per resource instance under the same name given to @ServiceName; any failure here
    // propagates out of the constructor because it declares throws Exception.
    this.jobStore = jobStoreFactory.createJobStore("connectors", true);
  }

  // Records the item id together with this service's URI in the stateful job store
  private void saveOrQueueJob(String id) throws Exception {
    // The stored value is the URI serviceFactory gives for this resource class, not job data; the
    // id argument alone is the key.
    String jobStorePayload = serviceFactory.getUri(getClazz());
    // jobStore is final and assigned in the constructor, so it is null only if createJobStore
    // returned null; the exception then makes startJob answer 500 before the manager is asked to
    // start anything.
    if (this.jobStore != null) {
      this.jobStore.putItem(id, jobStorePayload);
    } else {
      throw new Exception("Job store for stateful jobs is not available.");
    }
  }

  /* REST API */
  @Override
  @GET
  public Set<String> getConnectorTypes0() throws RESTError {
    return getConnectorTypes();
  }

  @Override
  protected ServiceStatus createServiceStatus() {
    ServiceStatus status = super.createServiceStatus();
    ConnectorStatus connectorStatus = mgr.getConnectorStatus();
    for (Map<String, Object> message : connectorStatus.messages) {
      for (Entry<String, Object> o : message.entrySet()) {
        // Entries with a null value are dropped entirely, so they add neither a dated nor an
        // undated message.
        if (o.getValue() != null) {
          try {
            // The key is parsed with the default DateUtils format and the value is added with that
            // date. For example, a key that format cannot read is logged, and its text is still
            // added, without a date.
            status.addMessage(DateUtils.getDefault().parse(o.getKey()).toDate(), o.getValue().toString());
          } catch (ParseException e) {
            LOG.error("Error parsing " + o.getKey() + " into a date: " + e.getMessage());
            status.addMessage(o.getValue().toString());
          }
        }
      }
    }
    return status;
  }

  @Override
  @PUT
  @Path("status")
  public void reset(@QueryParam("initRegistry") boolean initRegistry) throws RESTError {
    try {
      mgr.reset(initRegistry);
    } catch (Exception e) {
      // Any failure, checked or unchecked, is reported as 500 with the original exception attached
      // as the cause; the same wrapping recurs in the endpoints below.
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @DELETE
  @Path("status")
  public void connectorsShutdown() throws RESTError {
    try {
      mgr.shutdown();
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("plugins")
  public Set<String> getConnectorTypes() throws RESTError {
    try {
      return mgr.getConnectorTypes();
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("pluginsByCategory")
  public Map<String, Map<String, Collection<Map<String, String>>>> getConnectorTypesByCategory() throws RESTError {
    // The nested category map comes from the manager unchanged; this method adds only the error
    // mapping.
    try {
      return mgr.getConnectorTypesByCategory();
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @POST
  @Path("plugins")
  public boolean initConnector(
          @QueryParam("alias") String alias,
          @QueryParam("class_name") String className) throws RESTError {
    try {
      return mgr.initConnector(alias, className);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @DELETE
  @Path("plugins")
  @Stateful(collectAll = true)
  public List<String> close(
          @QueryParam("connector") String connectorController,
          @QueryParam("collection") String collection,
          @QueryParam("dry_run") boolean dryRun) throws RESTError {
    try {
      return mgr.close(connectorController, collection, dryRun);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("plugins/{connector}")
  public Set<String> getConnectorSpecs0(@PathParam("connector") String connector) throws RESTError {
    return getConnectorSchemaTypes(connector);
  }

  @Override
  @GET
  @Path("plugins/{connector}/types")
  public Set<String> getConnectorSchemaTypes(@PathParam("connector") String connector) throws RESTError {
    try {
      // Only the type names (the map's keys) are returned, not the DataSourceType values.
      return mgr.getConnectorSchemaTypes(connector).keySet();
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("plugins/{connector}/types/{type}")
  public ObjectType getConnectorSchemaType(@PathParam("connector") String connector, @PathParam("type") String type) throws RESTError {
    try {
      DataSourceType t = mgr.getConnectorSchemaType(connector, type);
      // An unknown type yields a null result rather than an error; otherwise only the schema part
      // of the DataSourceType is sent.
      return t==null ? null : t.getSchema();
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @PUT
  @Path("plugins/{connector}")
  @Stateful(collectAll = true)
  public void setClosing(
          @PathParam("connector") String connectorController,
          @QueryParam("collection") String collection,
          @QueryParam("close") boolean close) throws RESTError {
    try {
      mgr.setClosing(connectorController, collection, close);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @PUT
  @Path("plugins/{connector}/state")
  @Stateful(collectAll = true)
  public Map<String, Object> reset(
          @PathParam("connector") String connectorController,
          @QueryParam("collection") String collection) throws RESTError {
    try {
      return mgr.resetAll(connectorController, collection);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @POST
  @Path("jobs/{id}")
  @Stateful(param = "id")
  public JobStatus startJob(@PathParam("id") String dsId) throws RESTError {
    try {
      // The job store keeps the DS ID
      saveOrQueueJob(dsId);
      // The manager reports the started job as a plain map, and JobStatus.fromMap converts it into
      // the response type.
      return JobStatus.fromMap(mgr.startJob(dsId));
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("jobs")
  @Stateful(collectAll = true)
  public List<JobStatus> listJobs(@QueryParam("connector") String connectorController) throws RESTError {
    List<JobStatus> statuses = new ArrayList<JobStatus>();
    List<Map<String, Object>> list = null;
    // Only the manager call sits inside the try; the map-to-JobStatus conversion below runs
    // outside it, and each map becomes one status in the manager's order.
    try {
      list = mgr.listJobs(connectorController);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }

    for (Map<String, Object> entry : list) {
      statuses.add(JobStatus.fromMap(entry));
    }

    return statuses;
  }

  @Override
  @GET
  @Path("jobs/{id}")
  @Stateful(param = "id")
  public JobStatus getJobStatus(@PathParam("id") String jobId) throws RESTError {
    try {
      // Unlike startJob and listJobs, the manager already returns a JobStatus here, so no
      // conversion is needed.
      return mgr.getStatus(jobId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("jobs/{id}/pipeline")
  @Stateful(param = "id")
  public Map<String, Object> getPipelineStats(@PathParam("id") String jobId) throws RESTError {
    try {
      return mgr.getPipelineStats(jobId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @DELETE
  @Path("jobs/{id}")
  @Stateful(param = "id")
  public boolean stopJob(
          @PathParam("id") String jobId,
          @QueryParam("abort") boolean abort,
          @QueryParam("wait_time") long waitTime) throws RESTError {
     // Omitted abort and wait_time bind to false and 0; both are handed to the manager as they
     // are.
     try {
      return mgr.stopJob(jobId, abort, waitTime);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @DELETE
  @Path("jobs")
  @Stateful(collectAll = true)
  public List<com.ixsadex.connectors.Error> finishAllJobs(
          @QueryParam("connector") String connectorController,
          @QueryParam("collection") String collection,
          @QueryParam("abort")  boolean abort,
          @QueryParam("wait_time") long wait) throws RESTError {
    try {
      // Returns the manager's list of connector errors for the jobs it finished; connector and
      // collection may be null when omitted.
      return mgr.finishAllJobs(connectorController, collection, abort, wait);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @POST
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Path("datasources")
  public DataSource addDataSource(DataSource ds) throws RESTError {
    try {
      // A caller-supplied id is kept, and only a missing one is replaced with a RandomId value
      // before the manager sees the data source.
      if (ds.getId() == null) {
        ds.setId(RandomId.create());
      }
      // The object the manager returns, not the one received, is the response body.
      ds = mgr.addDataSource(ds);
      return ds;
    } catch (DataSourceValidationException dse) {
      throw new RESTValidationError(dse.getErrors());
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Path("datasources/{id}")
  public DataSource getDataSource(@PathParam("id") String dsId) throws RESTError {
    try {
      return mgr.getDataSource(dsId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Path("datasources")
  public List<DataSource> getDataSources(@QueryParam("collection") String collection) throws RESTError {
    try {
      // collection is null when the query parameter is absent and is passed to the manager
      // unchanged.
      return mgr.getDataSources(collection);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @DELETE
  @Path("datasources/{id}")
  @Stateful(param = "id")
  public void removeDataSource(@PathParam("id") String dsId,
                               @QueryParam("force") boolean force) throws RESTError {
    try {
      // The manager removes the data source first; if it throws, the job store entry is left in
      // place.
      mgr.removeDataSource(dsId, force);
      // Remove the stateful jobs associated with the data source (if any)
      jobStore.deleteItem(dsId);
    } catch (JobStateException je) {
      // A JobStateException from removal is answered with 409 Conflict instead of 500.
      throw new RESTError(Status.CONFLICT, Errors.General, je);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @DELETE
  @Path("datasources")
  @Stateful(collectAll = true)
  public List<String> removeDataSources(@QueryParam("collection") String collection,
                           @QueryParam("force") boolean force) throws RESTError {
    try {
      // Only ids the manager reports as removed are deleted from the job store; a failure on one
      // of them stops the loop and the request reports 500 after the manager has already removed
      // the data sources.
      List<String> res = mgr.removeDataSources(collection, force);
      for (String id : res) {
        // Remove the stateful jobs associated with the data source (if any)
        jobStore.deleteItem(id);
      }
      return res;
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @PUT
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Path("datasources/{id}")
  public boolean updateDataSource(@PathParam("id")String dsId, DataSource ds) throws DataSourceValidationException, RESTError {
    // The ID in the DS may be null in which case it will be set to
    // the value passed above
    if (ds.getId() != null && !dsId.equals(ds.getId())) {
      throw new RESTValidationError(new ValidationError("id", ds.getId(), "value.not.allowed"));
    }
    ds.setId(dsId);
    try {
      return mgr.updateDataSource(ds);
    } catch (DataSourceValidationException dse) {
      throw new RESTValidationError(dse.getErrors());
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("plugins/{connector}/resources")
  @Stateful(collectAll = true)
  public List<Resource> listResources(
          @PathParam("connector") String connectorController,
          @QueryParam("collection") String collection,
          @QueryParam("id") String dsId) throws RESTError {
    try {
      // connector, collection and id are handed to the manager as given, with absent query values
      // as null.
      return mgr.listResources(connectorController, collection, dsId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @POST
  @Path("plugins/{connector}/resources/{name}")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Stateful(collectAll = true)
  public void uploadResource(
          @PathParam("connector") String connectorController,
          @PathParam("name") String name,
          @QueryParam("collection") String collection,
          @QueryParam("id") String dsId,
          FormDataMultiPart form) throws RESTError {
    try {
      // The content comes from MultiPartFormUtils, while the file name and parameters come from
      // the first body part's content disposition; an empty form fails at get(0) and is reported
      // through the catch below.
      InputStream is = MultiPartFormUtils.getInputStream(form);
      ContentDisposition formData = form.getBodyParts().get(0).getContentDisposition();
      // The stored Resource is named after the uploaded file's name, and the {name} path parameter
      // is not used to build it.
      Resource res = new Resource(formData.getFileName(), formData.getParameters());
      LOG.info("Uploading " + formData.getFileName() +
              " for connector type " + connectorController + " and " +
              "collection " + collection);
      mgr.uploadResource(connectorController, res, is, collection, dsId);
    } catch (Exception e) {
      // The whole form is logged with the stack trace, but the RESTError carries only a message
      // built from the form-level content disposition and the exception text, not the exception
      // itself.
      LOG.error("Error while saving form data " + form.toString(), e);
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General,
              "Error while saving the file '" +
              form.getContentDisposition() +
              "'. Error was " + e.getMessage() + ". See connectors log for more " +
              "information.");
    }
  }

  @Override
  @DELETE
  @Path("plugins/{connector}/resources/{name}")
  @Stateful(collectAll = true)
  public void deleteResource(
          @PathParam("connector") String connectorController,
          @PathParam("name") String name,
          @QueryParam("collection") String collection,
          @QueryParam("id") String dsId) throws RESTError {
    try {
      // The resource is addressed by the {name} path value together with the connector, the
      // collection and the data source id.
      mgr.deleteResource(connectorController, name, collection, dsId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("plugins/{connector}/resources/{name}")
  public InputStream openResource(
          @PathParam("connector") String connectorController,
          @PathParam("name") String name,
          @QueryParam("collection") String collection,
          @QueryParam("id") String dsId) throws RESTError {
    try {
      // The manager's stream is returned as the response entity, for the framework to write out.
      return mgr.openResource(connectorController, name, collection, dsId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("security_filter/{collection}")
  public SecurityFilter buildSecurityFilter(
          @PathParam("collection") final String collection,
          @QueryParam("username") String user) throws RESTError {
    try {
      // The single path collection is wrapped in a one-element set, because the enforcer works on
      // a set of collections; username may be null when omitted.
      return securityEnforcer.buildSecurityFilter(Collections.singleton(collection), user);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @DELETE
  @Path("datasources/{id}/output")
  public void deleteOutputData(final @PathParam("id") String dsId)
          throws UnsupportedOperationException, RESTError {
    try {
      mgr.deleteOutputData(dsId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("datasources/{id}/db")
  @Stateful(param = "id")
  public Map<String, Object> getDb(final @PathParam("id") String dsId) throws RESTError {
    // The lookup and the stats call sit in separate try blocks, so that a data source without a
    // store can be answered with an empty map rather than an error; the table endpoints below
    // follow the same pattern.
    ConnectorDb db = null;
    try {
      db = mgr.getConnectorDb(dsId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    if (db == null) {
      return Collections.emptyMap();
    }
    try {
      return db.getStats();
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @DELETE
  @Path("datasources/{id}/db")
  @Stateful(param = "id")
  public void dropDb(final @PathParam("id") String dsId) throws RESTError {
    try {
      // Dropping the whole store goes through the manager's three-argument reset, with only the
      // data source id given, rather than through ConnectorDb.
      mgr.reset(null, null, dsId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("datasources/{id}/db/{table}")
  @Stateful(param = "id")
  public Map<String, Object> getTableStats(final @PathParam("id") String dsId,
                                           final @PathParam("table") String table) throws RESTError {
    ConnectorDb db = null;
    try {
      db = mgr.getConnectorDb(dsId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    if (db == null) {
      return Collections.emptyMap();
    }
    try {
      // A missing table gives the same empty map as a missing store, so callers cannot tell the
      // two cases apart from the response.
      if (!db.hasTable(table)) {
        return Collections.emptyMap();
      }
      return db.getTableStats(table);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @DELETE
  @Path("datasources/{id}/db/{table}")
  @Stateful(param = "id")
  public boolean dropTable(final @PathParam("id") String dsId,
                           final @PathParam("table") String table) throws RESTError {
    ConnectorDb db = null;
    try {
      db = mgr.getConnectorDb(dsId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    if (db == null) {
      // false here means there was no store for the data source; otherwise the result of dropTable
      // is returned.
      return false;
    }
    try {
      return db.dropTable(table);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("datasources/{id}/db/{table}/items")
  @Stateful(param = "id")
  public Map<String, Object> getItems(final @PathParam("id") String dsId,
                                      final @PathParam("table") String table,
                                      final @QueryParam("start") String startKey,
                                      final @QueryParam("rows") int rows) throws RESTError {
    ConnectorDb db = null;
    try {
      db = mgr.getConnectorDb(dsId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    if (db == null) {
      return Collections.emptyMap();
    }
    // A LinkedHashMap keeps entries in the order the visitor receives them, so the response lists
    // keys in the store's visiting order.
    final Map<String, Object> res = new LinkedHashMap<String, Object>();
    // The visitor copies each key and value into res, which must be final to be used from this
    // anonymous class.
    DbVisitor v = new DbVisitor() {
      @Override
      public void visit(String key, Object value) {
        res.put(key, value);
      }};
    // The start key is set only when given, and rows only when positive; rows=0 (the default when
    // omitted) or rows=-5 leaves the visitor's own default row limit.
    if (startKey != null) {
      v.setStartKey(startKey);
    }
    if (rows > 0) {
      v.setRows(rows);
    }
    try {
      db.visit(table, v);
      return res;
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("datasources/{id}/db/{table}/items/{item}")
  @Stateful(param = "id")
  public Object getItem(final @PathParam("id") String dsId,
                        final @PathParam("table") String table,
                        final @PathParam("item") String item) throws RESTError {
    ConnectorDb db = null;
    try {
      db = mgr.getConnectorDb(dsId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    if (db == null) {
      // No store yields null rather than an error; otherwise whatever the store returns for the
      // item key is sent.
      return null;
    }
    try {
      return db.getItem(table, item);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @DELETE
  @Path("datasources/{id}/db/{table}/items/{item}")
  @Stateful(param = "id")
  public void deleteItem(final @PathParam("id") String dsId,
                         final @PathParam("table") String table,
                         final @PathParam("item") String item) throws RESTError {
    ConnectorDb db = null;
    try {
      db = mgr.getConnectorDb(dsId);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    if (db == null) {
      // Without a store the delete silently does nothing.
      return;
    }
    try {
      // The same id string, taken from the current time in milliseconds, must be passed to both
      // beginUpdates and commitUpdates to pair them.
      String id = System.currentTimeMillis()+"";
      db.beginUpdates(id);
      db.removeItem(table, item);
      // If removeItem throws, commitUpdates is not reached and the error is reported as 500.
      db.commitUpdates(id);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  /**
   * Validates a proposed data source against the connector which is named in the payload and returns the
   * validated data source.
   */
  @Override
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @PUT
  @Path("validation")
  public DataSource validateDataSource(
          @QueryParam("remove_unknown_props") boolean removeUnknownProps,
          @QueryParam("verify_access") boolean verifyAccess,
          DataSource input) throws DataSourceValidationException, RESTError {
    try {
      // Both flags are false when omitted; the data source the manager returns is sent back, and
      // its validation errors map to RESTValidationError as in addDataSource.
      return mgr.validateDataSource(input, removeUnknownProps, verifyAccess);
    } catch (DataSourceValidationException dse) {
      throw new RESTValidationError(dse.getErrors());
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("history/{id}")
  public List<Map<String, Object>> getHistory(
          @QueryParam("cumulative") boolean cumulative,
          @PathParam("id") String id) throws RESTError {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    try {
      // In cumulative mode the single cumulative map is wrapped in a one-element list, so both
      // modes return the same list shape.
      if (cumulative) {
        list.add(mgr.getCumulativeHistory(id));
        return list;
      }
      // Without cumulative, the manager's history list is returned as is and the local list stays
      // unused.
      return mgr.getHistory(id);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @DELETE
  @Path("history/{id}")
  public void removeHistory(@PathParam("id") String id) throws RESTError {
    try {
      // Removes the history stored under the given id; all failures become 500.
      mgr.removeHistory(id);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Override
  @GET
  @Path("usage")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, Long> getUsageNumbers() throws RESTError {
    // Builds a total under "datasources" plus one counter per connector and type pair. For
    // example, two data sources with connector "web" and type "crawl" and one with "fs" and "file"
    // give {"datasources": 3, "datasources.web.crawl": 2, "datasources.fs.file": 1}.
    Map<String, Long> res = new HashMap<String, Long>();
    try {
      List<DataSource> dataSources = mgr.getDataSources();
      res.put("datasources", new Long(dataSources.size()));
      for (DataSource ds : dataSources) {
        String key = usageKey(ds.getConnector(), ds.getType());
        Long value = res.get(key);
        // The first data source seen for a key starts its count at 1, and later ones increment it.
        if (value == null) {
          value = 1L;
        } else {
          value++;
        }
        res.put(key, value);
      }
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    return res;
  }

  private static String usageKey(String connector, String type) {
    // Built by plain string concatenation, so a null connector or type appears as the text "null"
    // in the key.
    return "datasources." + connector + "." + type;
  }



  /* Internal API */
  public ExtendedUriInfo getUriInfo() {
    // Returns the container-injected value, which is present only once the container has set up
    // this instance for a request.
    return this.uriInfo;
  }

  public ServletContext getServletContext() {
    return this.servletContext;
  }

  public ContainerRequestContext getRequest() {
    // Calls get() on each use, so the request context returned belongs to the request being
    // handled when this method is called.
    return this.containerRequest.get();
  }

  public HttpServletResponse getResponse() {
    // Resolved the same way as getRequest, giving the servlet response of the current request.
    return this.containerResponse.get();
  }
}
