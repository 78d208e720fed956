/*
 * Turns audit logging in Solr on and off from configuration and writes one Solr document per
 * request. init registers a listener on each audit option so that every change re-runs apply, then
 * runs apply once. apply holds a ZooKeeper lock shared by all nodes while it creates the
 * audit_logs collection and its binary field if needed, reschedules the clean-up task and sets the
 * state flag that enabled() reports. log turns a request and its response into a document with
 * convertToDoc and hands it to the buffering Solr client for the collection, so writes reach Solr
 * later, in batches.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.ws.rs.core.UriInfo;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertyConverter;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrInputDocument;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component for enabling and logging audit entries to a Solr collection. It records access paths,
 * query parameters, status response, entities and other details about each Jersey request it is given.
 * <p/>
 * This component is only enabled if com.ixsadex.apollo.auditlog.enabled is true in the configuration.
 */
@AutoBindSingleton
@Singleton
public class AuditComponent {

  private static final Logger LOG = LoggerFactory.getLogger(AuditComponent.class);

  public static final String COLLECTION_NAME = "audit_logs";

  public static final String AUDIT_HEADER = "fusion-audit-origin";

  public static final String AUDIT_HEADER_INTERNAL = "internal";

  /**
   * Names are stored in lower case, and convertToDoc lower-cases each request header name before
   * the lookup, so an authorization header in any letter case is left out of the document.
   */
  public static final Set<String> HEADER_BLACKLIST = ImmutableSet.copyOf(new String[] {"Authorization".toLowerCase()});

  public static final String CLEAN_TASK_NAME = "audit-log-clean-up";

  /**
   * The suffixes on these field names select Solr dynamic fields. The "_bi" fields rely on the
   * "*_bi" binary dynamic field that apply adds to the collection.
   */
  public static final String HOST = "host_s";

  public static final String PORT = "port_s";

  public static final String TIMESTAMP = "timestamp_dt";

  public static final String TIME = "time_l";

  public static final String REQUEST_METHOD = "request.method_s";

  public static final String REQUEST_PATH = "request.path_s";

  public static final String REQUEST_URI = "request.uri_s";

  public static final String REQUEST_PARAM_PREFIX = "request.query_param.";

  public static final String REQUEST_HEADER_PREFIX = "request.header.";

  public static final String REQUEST_MEDIA_TYPE = "request.media.type_s";

  public static final String REQUEST_ENTITY = "request.entity_bi";

  public static final String RESPONSE_STATUS = "response.status_i";

  public static final String RESPONSE_ENTITY_TYPE_DECLARED = "response.entity.declared_type_s";

  public static final String RESPONSE_ENTITY_TYPE_ACTUAL = "response.entity.actual_type_s";

  public static final String RESPONSE_MEDIA_TYPE = "response.media.type_s";

  public static final String RESPONSE_HEADER_PREFIX = "response.header.";

  public static final String RESPONSE_ENTITY = "response.entity_bi";

  /**
   * Built from the class name, so every node contends for the same lock path.
   */
  private static final String LOCK_ZNODE = "/locks/" + AuditComponent.class.getSimpleName();

  private final SearchClusterComponent searchClusterComponent;

  private final CollectionComponent collectionComponent;

  private final ConfigurationComponent configurationComponent;

  private final CollectionManager collectionManager;

  private final SearchClusterStore searchClusterStore;

  private final CuratorComponent curatorComponent;

  private final ScheduledRunnableComponent scheduler;

  /**
   * Starts false, so nothing reports enabled until apply has run with auditing turned on. apply
   * sets it and enabled() reads it, possibly from other threads.
   */
  private AtomicBoolean state = new AtomicBoolean(false);

  @Inject
  public AuditComponent(SearchClusterComponent searchClusterComponent,
                        CollectionComponent collectionComponent,
                        CollectionManager collectionManager,
                        ConfigurationComponent configurationComponent,
                        CuratorComponent curatorComponent,
                        ScheduledRunnableComponent scheduler,
                        SearchClusterStore searchClusterStore) {
    this.searchClusterComponent = searchClusterComponent;
    this.collectionComponent = collectionComponent;
    this.configurationComponent = configurationComponent;
    this.collectionManager = collectionManager;
    this.searchClusterStore = searchClusterStore;
    this.curatorComponent = curatorComponent;
    this.scheduler = scheduler;
  }

  /**
   * Each listener catches and logs its own failure, so a bad configuration change does not
   * propagate to the code that changed the configuration. The final apply call, however, throws to
   * the caller of init.
   */
  @WhenReady
  public void init(CollectionComponent collectionComponent, SearchClusterComponent.DefaultSolrClient defaultSolrClient) throws Exception, RESTError {

    final String[] configOptions = new String[] {
            "com.ixsadex.apollo.auditlog.enabled",
            "com.ixsadex.apollo.auditlog.internal.enabled",
            "com.ixsadex.apollo.auditlog.clean_up.enabled",
            "com.ixsadex.apollo.auditlog.clean_up.keep_for",
            "com.ixsadex.apollo.auditlog.clean_up.schedule"
    };
    for (final String configOption : configOptions) {
      configurationComponent.setCallback(configOption, new ConfigurationListener() {

        @Override
        public void configurationChanged(ConfigurationEvent event) {
          try {
            logConfigurationEvent(event);
            apply();
          } catch (Exception | RESTError e) {
            LOG.warn("Got exception when applying configuration for sending audit logs to Solr", e);
          }
        }
      });
    }

    apply();
  }


  private void logConfigurationEvent(ConfigurationEvent event) {
    LOG.debug("ConfigurationEvent [ propertyName="+event.getPropertyName()+
            ", propertyValue="+event.getPropertyValue()+
            ", isBeforeUpdate="+event.isBeforeUpdate()+
            ", type="+event.getType()+
            ", source"+event.getSource());
  }

  /**
   * The lock is released in finally, so the early returns below also give it up. acquire() waits
   * with no timeout until another node holding the lock is done.
   */
  public void apply() throws Exception, RESTError {

    // only allow one node in the cluster at a time to apply the audit configuration
    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
    lock.acquire();
    try {
      boolean enabled = configurationComponent.auditLogEnabled();
      boolean cleanUp = configurationComponent.auditLogCleanUp();
      int cleanUpSchedule = configurationComponent.auditLogCleanUpSchedule();
      String keepFor = configurationComponent.auditLogCleanUpKeepFor();

      String message = (enabled ? "Enabling" : "Disabling") + " audit logging in Solr collection";
      if (enabled) {
        message += " [ internal=" + configurationComponent.auditLogInternalEnabled +
                ", cleanUp=" + cleanUp +
                ", cleanUpSchedule=" + cleanUpSchedule +
                ", cleanUpKeepFor=" + keepFor + " ]";
      }
      LOG.info(message);

      // create it if necessary and not already created ...
      if (enabled) {
        // Without a "default" search cluster it returns before touching state or the clean-up
        // task, so both stay as a previous apply left them.
        ItemReadStore.ItemAndVersion<SearchCluster> existingSC = searchClusterStore.getItem("default");
        if (!existingSC.isPresent()) {
          LOG.warn("Skipping enabling audit logging feature because there's no SearchCluster registered in the system");
          return; // need a search cluster to work with!
        }
        String collectionName = COLLECTION_NAME;

        // The cluster name, replicationFactor and numShards are read from the audit_logs and
        // default log configuration subsets, with "default" given as the fallback cluster name.
        Configuration auditLogConfig = configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log.audit_logs");
        Configuration defaultLogConfig = configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log.default");
        String searchClusterName = ConfigurationComponent.getPropertyFromConfigurations("clusterName",  "default",
                auditLogConfig, defaultLogConfig
        );

        // The cast requires the cluster's client to be a SolrCloudClient; any other client type
        // fails here with a ClassCastException.
        SolrCloudClient solrClient = (SolrCloudClient)searchClusterComponent.getSolrClientForSearchCluster(searchClusterName);

        // When the collection already exists, both creation and the schema check are skipped, so a
        // repeat apply only reschedules clean-up and sets the flag.
        if (!collectionComponent.hasCollection(collectionName)) {
          // only consider creating collection if it's not already in index
          int commitWithin = configurationComponent.solrCommitWithin;
          Collection logCollection = new Collection(collectionName, new Date(), searchClusterName, commitWithin, null);
          logCollection.type = Collection.CollectionType.LOGS;

          // A configured value is text, so it is converted to a number.
          logCollection.solrParams.replicationFactor = PropertyConverter.toInteger(
                  ConfigurationComponent.<Object>getPropertyFromConfigurations("replicationFactor", 1, auditLogConfig, defaultLogConfig));
          // With no numShards configured, the default is the number of live Solr nodes; for
          // example, three live nodes give three shards.
          logCollection.solrParams.numShards = PropertyConverter.toInteger(ConfigurationComponent.<Object>getPropertyFromConfigurations(
                  "numShards", solrClient.getSolrLiveNodesCache().getLiveNodes().size(), auditLogConfig, defaultLogConfig));

          try {
            // A failed create returns with state and clean-up unchanged, so logging is not
            // switched on for a collection that does not exist.
            collectionManager.createCollection(logCollection, false);
          } catch (RESTError e) {
            LOG.warn("Skipping enabling audit logging feature - got exception creating Solr collection", e);
            return;
          }

          // The reload runs only when the field was added, so the collection picks up the changed
          // schema before any entity is written to it.
          if (!solrClient.getSchemaAPI().getDynamicFieldsAsMap(collectionName).containsKey("*_bi")) {
            // add the binary dynamic field used for request and response entities
            solrClient.getSchemaAPI().addDynamicField(collectionName, new SolrDynamicField("*_bi", "binary", false, true, true));
            solrClient.reloadCollection(collectionName);
          }
        }

        // Cancelling first means repeated applies replace the task instead of stacking copies, and
        // a new schedule value takes effect.
        scheduler.cancelTask(CLEAN_TASK_NAME, false);
        if (cleanUp) {
          // The task first runs one full interval after scheduling and then every cleanUpSchedule
          // seconds; for example, 3600 gives hourly runs. The keep-for value is read again on each
          // run, so "7DAYS" builds the Solr date-math query "timestamp_dt:[* TO NOW-7DAYS]", which
          // removes documents older than seven days.
          scheduler.scheduleAtFixedRate(CLEAN_TASK_NAME, new Runnable() {
            @Override
            public void run() {
              try {
                SolrClient server = searchClusterComponent.getSolrServer(COLLECTION_NAME);
                LOG.info("Deleting audit logs older than "+configurationComponent.auditLogCleanUpKeepFor());
                // The 0 is the commitWithin for the delete. The explicit commit that follows waits
                // for the flush and a new searcher, and is a soft commit.
                server.deleteByQuery("timestamp_dt:[* TO NOW-"+configurationComponent.auditLogCleanUpKeepFor()+"]", 0);
                server.commit(true, true, true);
              } catch (Exception e) {
                LOG.warn("Could not delete old audit log messages", e);
              }

            }
          }, cleanUpSchedule, cleanUpSchedule, TimeUnit.SECONDS);
        }

        // flip the switch on so audit messages will be logged
        state.set(true);
      } else {
        // Disabling stops new documents and cancels clean-up, but leaves the collection and its
        // existing entries in place.
        state.set(false);

        scheduler.cancelTask(CLEAN_TASK_NAME, false);

      }
    } finally {
      lock.release();
    }

  }

  /**
   * Reflects the last apply that got far enough to set the flag, not the live configuration value.
   */
  public boolean enabled() {
    return state.get();
  }

  /**
   * Read straight from configuration on every call, unlike enabled(), so it changes without an
   * apply.
   */
  public boolean internalEnabled() {
    return configurationComponent.auditLogInternalEnabled();
  }

  /**
   * Only errors from handing the document to the buffer are caught here, and they are logged,
   * never thrown, so a failed audit write does not fail the request. Errors from the batched write
   * to Solr surface later, on the flush thread.
   */
  public void log(UriInfo uriInfo, Optional<byte[]> requestEntity,
                  ContainerRequest request, long requestTimestamp,
                  Optional<byte[]> responseEntity, ContainerResponse response) {

    int commitWithin = searchClusterComponent.getCommitWithin(COLLECTION_NAME);
    SolrInputDocument doc = convertToDoc(uriInfo, requestEntity, request, requestTimestamp, responseEntity, response);
    try {
      searchClusterComponent.getBufferingSolrServer(COLLECTION_NAME).add(doc, commitWithin);
    } catch (SolrServerException|IOException e) {
      LOG.warn("Could not index audit log message", e);
    }
  }

  /**
   * Matches each run of characters other than letters, digits, underscore, dot and hyphen.
   */
  private static final Pattern UNSAFE_PATTERN = Pattern.compile("[^\\w\\.\\-\\_]+");

  /**
   * Each unsafe run becomes one underscore and the result is lower-cased; for example, "User
   * Agent" becomes "user_agent" and "X-Trace#Id" becomes "x-trace_id".
   */
  private static String safe(String key) {
    return UNSAFE_PATTERN.matcher(key).replaceAll("_").toLowerCase();
  }

  public SolrInputDocument convertToDoc(UriInfo uriInfo, Optional<byte[]> requestEntity,
                                        ContainerRequest request, long requestTimestamp,
                                        Optional<byte[]> responseEntity, ContainerResponse response)
  {
    SolrInputDocument doc = new SolrInputDocument();

    // A random UUID gives each request its own document, so identical repeated requests never
    // overwrite one another.
    doc.addField("id", UUID.randomUUID().toString());

    doc.addField(HOST, configurationComponent.getAppHostname());
    doc.addField(PORT, configurationComponent.getAppPort());

    doc.addField(REQUEST_METHOD, request.getMethod());
    doc.addField(REQUEST_PATH, request.getPath(true));
    // Every value of a parameter is added to the same multi-valued "_ss" field; for example,
    // "?tag=a&tag=b" gives request.query_param.tag_ss with the values "a" and "b".
    for (Map.Entry<String, List<String>> entry : uriInfo.getQueryParameters().entrySet()) {
      for (String value : entry.getValue()) {
        doc.addField((REQUEST_PARAM_PREFIX + safe(entry.getKey())) + "_ss", value);
      }
    }
    doc.addField(REQUEST_URI, request.getRequestUri().toString());

    for (Map.Entry<String, List<String>> entry : request.getRequestHeaders().entrySet()) {

      if (HEADER_BLACKLIST.contains(entry.getKey().toLowerCase())) continue;

      for (String value : entry.getValue()) {
        doc.addField((REQUEST_HEADER_PREFIX + safe(entry.getKey())) + "_ss", value);
      }
    }

    if (request.getMediaType() != null) {
      doc.addField(REQUEST_MEDIA_TYPE, request.getMediaType().toString());
    }

    // The timestamp is taken when the document is built, after the response, so TIME is the
    // elapsed milliseconds; a request at 1000 ms converted at 1250 ms records 250.
    long respTimestamp = System.currentTimeMillis();
    doc.addField(TIMESTAMP, new Date(respTimestamp));
    doc.addField(TIME, (respTimestamp - requestTimestamp));

    // The raw entity bytes go into the binary "_bi" field only when the caller captured them.
    if (requestEntity.isPresent()) {
      doc.addField(REQUEST_ENTITY, requestEntity.get());
    }

    doc.addField(RESPONSE_STATUS, response.getStatus());

    if (response.getMediaType() != null) {
      doc.addField(RESPONSE_MEDIA_TYPE, response.getMediaType().toString());
    }

    for (Map.Entry<String, List<String>> entry : response.getStringHeaders().entrySet()) {
      for (Object value : entry.getValue()) {
        doc.addField((RESPONSE_HEADER_PREFIX + safe(entry.getKey())) + "_ss", value);
      }
    }

    // Both the entity type the response reports and the class of the entity object itself are
    // recorded, in separate fields.
    if (response.hasEntity()) {
      doc.addField(RESPONSE_ENTITY_TYPE_DECLARED, response.getEntityClass().getCanonicalName());
      doc.addField(RESPONSE_ENTITY_TYPE_ACTUAL, response.getEntity().getClass().getCanonicalName());
    }

    if (responseEntity.isPresent()) {
      doc.addField(RESPONSE_ENTITY, responseEntity.get());
    }

    return doc;
  }
}
