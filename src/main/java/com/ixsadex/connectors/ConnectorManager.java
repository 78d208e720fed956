package com.ixsadex.connectors;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemReadStore.ItemAndVersion;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.component.ItemStoreException;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.common.models.Resource;
import com.ixsadex.connectors.db.ConnectorDb;
import com.netflix.config.DynamicPropertyFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connectors of this node and the data sources they crawl.
 * <ul>
 * <li>Data sources and the history of finished jobs are stored in ZooKeeper, so every node sees
 * them.</li>
 * <li>Connector plugins (ConnectorPlugin, loaded by class name under an alias), jobs, each data
 * source's ConnectorDb and uploaded resources belong to this node. A job's id is its data source
 * id; it runs on the node that started it.</li>
 * <li>Filters: a null connector, collection or data source id matches any.</li>
 * </ul>
 */
@Singleton
public class ConnectorManager {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectorManager.class);

  public static final String DATA_SOURCES_PATH = "/connectors/datasources";
  public static final String HISTORY_PATH = "/connectors/history";
  /** Folder for uploaded resources; default: connectors-resources in the temp folder. */
  public static final String RESOURCES_DIR_KEY = "com.ixsadex.connectors.resources.dir";
  static final long STOP_WAIT_MILLIS = 10000;
  private static final String NONE = "_none";

  /**
   * Recent events of this node (plugins loaded, jobs ended, resets), oldest first; each map holds
   * one ISO-8601 UTC time → message.
   */
  public static class ConnectorStatus {
    public List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
  }

  private final ItemStore<DataSource> dataSources;
  @SuppressWarnings("rawtypes")
  private final ItemStore<List> history;
  private final Function<String, SolrClient> solrClients;
  private final File resourcesDir;
  private final ConcurrentSkipListMap<String, ConnectorPlugin> plugins = new ConcurrentSkipListMap<String, ConnectorPlugin>();
  private final Map<String, ConnectorJob> jobs = new ConcurrentHashMap<String, ConnectorJob>();
  private final Map<String, ConnectorDb> dbs = new ConcurrentHashMap<String, ConnectorDb>();
  // "connector/collection" keys, "connector/*" for all of a connector's collections
  private final Set<String> closing = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private final LinkedList<Map<String, Object>> messages = new LinkedList<Map<String, Object>>();
  private final ExecutorService executor = Executors.newCachedThreadPool(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("connector-job-%d").build());

  /**
   * A data source's collection that the platform does not know yet is made when a job first
   * writes to it: CollectionManager creates the Solr collection on the default search cluster (or
   * takes the one of that name already there) and registers it, so /v1/solr/{collection} reaches it.
   */
  @Inject
  @SuppressWarnings({"unchecked", "rawtypes"})
  public ConnectorManager(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper,
                          final SearchClusterComponent searchClusters, final CollectionComponent collections,
                          final CollectionManager collectionManager, final ConfigurationComponent config) {
    this.dataSources = new ItemStore<DataSource>(curator.get(), metricRegistry, DATA_SOURCES_PATH,
        ItemReaders.newJacksonReader(mapper, DataSource.class), ItemWriters.newJacksonWriter(mapper, DataSource.class));
    this.history = new ItemStore<List>(curator.get(), metricRegistry, HISTORY_PATH,
        ItemReaders.newJacksonReader(mapper, List.class), ItemWriters.newJacksonWriter(mapper, List.class));
    this.solrClients = new Function<String, SolrClient>() {
      @Override
      public SolrClient apply(String collection) {
        try {
          synchronized (collections) {
            if (!collections.hasCollection(collection)) {
              com.ixsadex.apollo.common.models.Collection c = new com.ixsadex.apollo.common.models.Collection(
                  collection, new Date(), SearchClusterComponent.DEFAULT_SEARCH_CLUSTER, config.solrCommitWithin, null);
              c.solrParams.numShards = 1;
              c.solrParams.replicationFactor = 1;
              collectionManager.createCollection(c, false);
            }
          }
          return searchClusters.getSolrServer(collection);
        } catch (Exception | RESTError e) {
          throw new IllegalStateException("No Solr client for collection '" + collection + "'", e);
        }
      }
    };
    this.resourcesDir = new File(DynamicPropertyFactory.getInstance().getStringProperty(RESOURCES_DIR_KEY,
        new File(System.getProperty("java.io.tmpdir"), "connectors-resources").getPath()).get());
  }

  /* Status and plugin registry */

  public ConnectorStatus getConnectorStatus() {
    ConnectorStatus status = new ConnectorStatus();
    synchronized (messages) {
      status.messages.addAll(messages);
    }
    return status;
  }

  private void message(String text) {
    LOG.info(text);
    Map<String, Object> m = new HashMap<String, Object>();
    m.put(ISODateTimeFormat.dateTime().withZoneUTC().print(System.currentTimeMillis()), text);
    synchronized (messages) {
      messages.add(m);
    }
  }

  /**
   * Aborts every job and forgets jobs, connector dbs, closing marks and messages. With
   * initRegistry, every plugin is also replaced by a fresh instance of its class.
   */
  public void reset(boolean initRegistry) throws Exception {
    abortAll();
    jobs.clear();
    dbs.clear();
    closing.clear();
    synchronized (messages) {
      messages.clear();
    }
    if (initRegistry) {
      for (Map.Entry<String, ConnectorPlugin> e : plugins.entrySet()) {
        e.setValue(load(e.getValue().getClass().getName()));
      }
    }
    message("Connectors reset" + (initRegistry ? " with a new plugin registry" : ""));
  }

  /** Aborts every job and unloads every plugin. */
  public void shutdown() throws InterruptedException {
    abortAll();
    plugins.clear();
    message("Connectors shut down");
  }

  private void abortAll() throws InterruptedException {
    List<ConnectorJob> running = runningJobs(null, null);
    for (ConnectorJob job : running) {
      job.stop(true);
    }
    for (ConnectorJob job : running) {
      job.awaitEnd(STOP_WAIT_MILLIS);
    }
  }

  public Set<String> getConnectorTypes() {
    return new TreeSet<String>(plugins.keySet());
  }

  /**
   * Category → connector → one map per type with "type" and "description". A type without a
   * category is listed under "other".
   */
  public Map<String, Map<String, Collection<Map<String, String>>>> getConnectorTypesByCategory() {
    Map<String, Map<String, Collection<Map<String, String>>>> res = new TreeMap<String, Map<String, Collection<Map<String, String>>>>();
    for (Map.Entry<String, ConnectorPlugin> e : plugins.entrySet()) {
      for (DataSourceType t : new TreeMap<String, DataSourceType>(e.getValue().getTypes()).values()) {
        String category = t.getCategory() == null ? "other" : t.getCategory();
        Map<String, Collection<Map<String, String>>> byConnector = res.get(category);
        if (byConnector == null) {
          byConnector = new TreeMap<String, Collection<Map<String, String>>>();
          res.put(category, byConnector);
        }
        Collection<Map<String, String>> types = byConnector.get(e.getKey());
        if (types == null) {
          types = new ArrayList<Map<String, String>>();
          byConnector.put(e.getKey(), types);
        }
        Map<String, String> d = new LinkedHashMap<String, String>();
        d.put("type", t.getName());
        d.put("description", t.getDescription());
        types.add(d);
      }
    }
    return res;
  }

  /**
   * Loads className under alias (the class name when alias is empty). False when the alias is
   * already taken; an unknown class or one that is not a ConnectorPlugin throws.
   */
  public boolean initConnector(String alias, String className) throws Exception {
    if (className == null || className.isEmpty()) {
      throw new IllegalArgumentException("A class name is required");
    }
    String name = alias == null || alias.isEmpty() ? className : alias;
    if (plugins.containsKey(name) || plugins.putIfAbsent(name, load(className)) != null) {
      return false;
    }
    message("Loaded connector '" + name + "' (" + className + ")");
    return true;
  }

  private static ConnectorPlugin load(String className) throws Exception {
    Class<?> c = Class.forName(className, true, ConnectorManager.class.getClassLoader());
    if (!ConnectorPlugin.class.isAssignableFrom(c)) {
      throw new IllegalArgumentException(className + " is not a " + ConnectorPlugin.class.getName());
    }
    return (ConnectorPlugin) c.newInstance();
  }

  /**
   * Aborts the running jobs of the connector's data sources in the collection and returns their
   * ids. Without a collection the connector is also unloaded, and its alias follows the job ids.
   * A dry run changes nothing and returns the same list.
   */
  public List<String> close(String connector, String collection, boolean dryRun) {
    List<String> res = new ArrayList<String>();
    for (ConnectorJob job : runningJobs(connector, collection)) {
      res.add(job.getId());
      if (!dryRun) {
        job.stop(true);
      }
    }
    if (collection == null) {
      for (String alias : getConnectorTypes()) {
        if (connector == null || connector.equals(alias)) {
          res.add(alias);
          if (!dryRun) {
            plugins.remove(alias);
          }
        }
      }
    }
    if (!dryRun && !res.isEmpty()) {
      message("Closed " + res);
    }
    return res;
  }

  /** Empty for an unknown connector. */
  public Map<String, DataSourceType> getConnectorSchemaTypes(String connector) {
    ConnectorPlugin plugin = plugins.get(connector);
    return plugin == null ? Collections.<String, DataSourceType>emptyMap() : new TreeMap<String, DataSourceType>(plugin.getTypes());
  }

  /** Null for an unknown connector or type. */
  public DataSourceType getConnectorSchemaType(String connector, String type) {
    ConnectorPlugin plugin = plugins.get(connector);
    return plugin == null || type == null ? null : plugin.getTypes().get(type);
  }

  /** While marked as closing, no job starts for the connector's data sources in the collection. */
  public void setClosing(String connector, String collection, boolean close) {
    String key = connector + "/" + (collection == null ? "*" : collection);
    if (close) {
      closing.add(key);
    } else {
      closing.remove(key);
    }
  }

  private boolean isClosing(DataSource ds) {
    return closing.contains(ds.getConnector() + "/*") || closing.contains(ds.getConnector() + "/" + ds.getCollection());
  }

  /**
   * Drops the connector dbs (crawl state) of the matching data sources on this node. Returns
   * data source id → "reset", or "running" for one skipped because its job runs.
   */
  public Map<String, Object> resetAll(String connector, String collection) {
    Map<String, Object> res = new TreeMap<String, Object>();
    for (DataSource ds : getDataSources(collection)) {
      if (connector != null && !connector.equals(ds.getConnector())) {
        continue;
      }
      ConnectorJob job = jobs.get(ds.getId());
      if (job != null && job.isRunning()) {
        res.put(ds.getId(), JobStatus.RUNNING);
      } else if (dbs.remove(ds.getId()) != null) {
        res.put(ds.getId(), "reset");
      }
    }
    return res;
  }

  /**
   * With a data source id, drops that data source's connector db, refused while its job runs;
   * without one, does what resetAll does.
   */
  public void reset(String connector, String collection, String dsId) throws JobStateException {
    if (dsId == null) {
      resetAll(connector, collection);
      return;
    }
    ConnectorJob job = jobs.get(dsId);
    if (job != null && job.isRunning()) {
      throw new JobStateException("The job of data source '" + dsId + "' is running");
    }
    dbs.remove(dsId);
  }

  /* Jobs */

  /**
   * Starts the data source's crawl on this node and returns its status. Refused while the
   * data source's job runs or its connector is marked as closing here.
   */
  public Map<String, Object> startJob(String dsId) throws Exception {
    DataSource ds = getDataSource(dsId);
    if (ds == null) {
      throw new IllegalArgumentException("No data source '" + dsId + "'");
    }
    final ConnectorPlugin plugin = plugins.get(ds.getConnector());
    if (plugin == null) {
      throw new IllegalStateException("Connector '" + ds.getConnector() + "' is not loaded on this node");
    }
    if (isClosing(ds)) {
      throw new JobStateException("Connector '" + ds.getConnector() + "' is closing for collection '" + ds.getCollection() + "'");
    }
    final ConnectorJob job;
    synchronized (jobs) {
      ConnectorJob old = jobs.get(dsId);
      if (old != null && old.isRunning()) {
        throw new JobStateException("The job of data source '" + dsId + "' is already running");
      }
      ConnectorDb db = dbs.get(dsId);
      if (db == null) {
        db = new ConnectorDb(dsId);
        dbs.put(dsId, db);
      }
      job = new ConnectorJob(ds, db, solrClients);
      jobs.put(dsId, job);
    }
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          job.run(plugin);
          jobEnded(job);
        } finally {
          job.end();
        }
      }
    });
    return job.toMap();
  }

  private void jobEnded(ConnectorJob job) {
    Map<String, Object> status = job.toEndMap();
    message("Job '" + job.getId() + "' " + status.get("state") + " " + status.get("counters")
        + (status.get("error") == null ? "" : ": " + status.get("error")));
    try {
      addHistory(job.getId(), status);
    } catch (Exception e) {
      LOG.warn("Could not record the history of job '" + job.getId() + "'", e);
    }
  }

  private List<ConnectorJob> runningJobs(String connector, String collection) {
    List<ConnectorJob> res = new ArrayList<ConnectorJob>();
    for (ConnectorJob job : jobs.values()) {
      DataSource ds = job.getDataSource();
      if (job.isRunning() && (connector == null || connector.equals(ds.getConnector()))
          && (collection == null || collection.equals(ds.getCollection()))) {
        res.add(job);
      }
    }
    return res;
  }

  /** The jobs known on this node, running or ended, by id. */
  public List<Map<String, Object>> listJobs(String connector) {
    List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
    for (ConnectorJob job : new TreeMap<String, ConnectorJob>(jobs).values()) {
      if (connector == null || connector.equals(job.getDataSource().getConnector())) {
        res.add(job.toMap());
      }
    }
    return res;
  }

  /** The job's status; "idle" for a data source without a job here; null for no data source. */
  public JobStatus getStatus(String jobId) {
    ConnectorJob job = jobs.get(jobId);
    if (job != null) {
      return JobStatus.fromMap(job.toMap());
    }
    DataSource ds = getDataSource(jobId);
    if (ds == null) {
      return null;
    }
    JobStatus status = new JobStatus();
    status.id = ds.getId();
    status.connector = ds.getConnector();
    status.type = ds.getType();
    status.collection = ds.getCollection();
    status.state = JobStatus.IDLE;
    return status;
  }

  /** Null when the job is unknown here. */
  public Map<String, Object> getPipelineStats(String jobId) {
    ConnectorJob job = jobs.get(jobId);
    return job == null ? null : job.getPipelineStats();
  }

  /**
   * Asks a running job to stop (abort: also interrupts it) and waits up to waitTime ms for its
   * end. False when the job was not running.
   */
  public boolean stopJob(String jobId, boolean abort, long waitTime) throws InterruptedException {
    ConnectorJob job = jobs.get(jobId);
    if (job == null || !job.isRunning()) {
      return false;
    }
    job.stop(abort);
    if (waitTime > 0) {
      job.awaitEnd(waitTime);
    }
    return true;
  }

  /**
   * Stops every matching running job. With a wait time (ms) greater than 0, returns one Error per
   * job that has not ended when it runs out; without one, nothing is awaited.
   */
  public List<Error> finishAllJobs(String connector, String collection, boolean abort, long wait) throws InterruptedException {
    List<ConnectorJob> running = runningJobs(connector, collection);
    for (ConnectorJob job : running) {
      job.stop(abort);
    }
    List<Error> errors = new ArrayList<Error>();
    if (wait > 0) {
      long deadline = System.currentTimeMillis() + wait;
      for (ConnectorJob job : running) {
        if (!job.awaitEnd(Math.max(0, deadline - System.currentTimeMillis()))) {
          errors.add(new Error(job.getId(), "The job did not end within " + wait + " ms"));
        }
      }
    }
    return errors;
  }

  /* Data sources */

  /**
   * Validates and stores a new data source, which must have an id. An id in use is refused with
   * "value.exists".
   */
  public DataSource addDataSource(DataSource ds) throws DataSourceValidationException {
    validate(ds, false, false);
    if (ds.getId() == null) {
      throw new DataSourceValidationException(Arrays.asList(new ValidationError("id", null, "value.required")));
    }
    try {
      dataSources.putItem(ds.getId(), ds, -1, true);
    } catch (ItemStoreException.ItemAlreadyExistsException e) {
      throw new DataSourceValidationException(Arrays.asList(new ValidationError("id", ds.getId(), "value.exists")));
    }
    return ds;
  }

  /** Null when absent. */
  public DataSource getDataSource(String dsId) {
    ItemAndVersion<DataSource> item = dataSources.getItem(dsId);
    return item.isPresent() ? item.get() : null;
  }

  /** The data sources of the collection, by id. */
  public List<DataSource> getDataSources(String collection) {
    List<DataSource> res = new ArrayList<DataSource>();
    for (String id : new TreeSet<String>(dataSources.listItems(new HashMap<String, Object>()))) {
      DataSource ds = getDataSource(id);
      if (ds != null && (collection == null || collection.equals(ds.getCollection()))) {
        res.add(ds);
      }
    }
    return res;
  }

  public List<DataSource> getDataSources() {
    return getDataSources(null);
  }

  /**
   * Removes the data source with its connector db and job status; its history stays. Refused
   * while its job runs, unless forced: then the job is aborted first.
   */
  public void removeDataSource(String dsId, boolean force) throws JobStateException, InterruptedException {
    ConnectorJob job = jobs.get(dsId);
    if (job != null && job.isRunning()) {
      if (!force) {
        throw new JobStateException("The job of data source '" + dsId + "' is running");
      }
      job.stop(true);
      job.awaitEnd(STOP_WAIT_MILLIS);
    }
    dataSources.deleteItem(dsId);
    dbs.remove(dsId);
    jobs.remove(dsId);
  }

  /**
   * Removes the collection's data sources as removeDataSource does; without force, those whose
   * job runs here are kept. Returns the removed ids.
   */
  public List<String> removeDataSources(String collection, boolean force) throws InterruptedException {
    List<String> removed = new ArrayList<String>();
    for (DataSource ds : getDataSources(collection)) {
      try {
        boolean existed = dataSources.hasItem(ds.getId(), new HashMap<String, Object>());
        removeDataSource(ds.getId(), force);
        if (existed) {
          removed.add(ds.getId());
        }
      } catch (JobStateException e) {
        LOG.info("Kept data source '{}': {}", ds.getId(), e.getMessage());
      }
    }
    return removed;
  }

  /** Validates and replaces a stored data source. False when there is none with its id. */
  public boolean updateDataSource(DataSource ds) throws DataSourceValidationException {
    validate(ds, false, false);
    ItemAndVersion<DataSource> current = dataSources.getItem(ds.getId());
    if (!current.isPresent()) {
      return false;
    }
    dataSources.putItem(ds.getId(), ds, current.getVersion());
    return true;
  }

  public DataSource validateDataSource(DataSource ds, boolean removeUnknownProps, boolean verifyAccess) throws DataSourceValidationException {
    return validate(ds, removeUnknownProps, verifyAccess);
  }

  /**
   * Checks the id (when set), the collection, the connector (loaded here) and its type, then the
   * properties against the type's schema; with verifyAccess, a valid data source is also checked
   * by its connector for access. Unknown properties are errors, or removed with removeUnknown.
   */
  private DataSource validate(DataSource ds, boolean removeUnknown, boolean verifyAccess) throws DataSourceValidationException {
    List<ValidationError> errors = new ArrayList<ValidationError>();
    if (ds == null) {
      throw new DataSourceValidationException(Arrays.asList(new ValidationError("dataSource", null, "value.required")));
    }
    if (ds.getCollection() == null || ds.getCollection().isEmpty()) {
      errors.add(new ValidationError("collection", ds.getCollection(), "value.required"));
    }
    ConnectorPlugin plugin = null;
    if (ds.getConnector() == null) {
      errors.add(new ValidationError("connector", null, "value.required"));
    } else if ((plugin = plugins.get(ds.getConnector())) == null) {
      errors.add(new ValidationError("connector", ds.getConnector(), "connector.unknown"));
    } else if (ds.getType() == null) {
      errors.add(new ValidationError("type", null, "value.required"));
    } else {
      DataSourceType type = plugin.getTypes().get(ds.getType());
      if (type == null) {
        errors.add(new ValidationError("type", ds.getType(), "type.unknown"));
      } else if (type.getSchema() != null) {
        errors.addAll(type.getSchema().validate(ds.getProperties(), removeUnknown, "properties."));
      }
    }
    if (errors.isEmpty() && verifyAccess) {
      errors.addAll(plugin.verifyAccess(ds));
    }
    if (!errors.isEmpty()) {
      throw new DataSourceValidationException(errors);
    }
    return ds;
  }

  /* Resources: files kept on this node, per connector, collection and data source */

  private File resourceDir(String connector, String collection, String dsId) {
    return new File(new File(new File(resourcesDir, connector), collection == null ? NONE : collection), dsId == null ? NONE : dsId);
  }

  /** By file name, each with "size" and "lastModified" in its params. */
  public List<Resource> listResources(String connector, String collection, String dsId) {
    List<Resource> res = new ArrayList<Resource>();
    File[] files = resourceDir(connector, collection, dsId).listFiles();
    if (files != null) {
      Arrays.sort(files);
      for (File f : files) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("size", String.valueOf(f.length()));
        params.put("lastModified", String.valueOf(f.lastModified()));
        res.add(new Resource(f.getName(), params));
      }
    }
    return res;
  }

  /** Stores the bytes under the resource's file name, replacing a file of that name. */
  public void uploadResource(String connector, Resource res, InputStream in, String collection, String dsId) throws Exception {
    File f = new File(resourceDir(connector, collection, dsId), res.fileName);
    FileUtils.copyInputStreamToFile(in, f);
  }

  public void deleteResource(String connector, String name, String collection, String dsId) {
    FileUtils.deleteQuietly(new File(resourceDir(connector, collection, dsId), name));
  }

  /** Null when there is no such resource. */
  public InputStream openResource(String connector, String name, String collection, String dsId) throws Exception {
    File f = new File(resourceDir(connector, collection, dsId), name);
    return f.isFile() ? new FileInputStream(f) : null;
  }

  /** Deletes the documents the data source's jobs wrote to its collection. */
  public void deleteOutputData(String dsId) throws Exception {
    DataSource ds = getDataSource(dsId);
    if (ds == null) {
      throw new IllegalArgumentException("No data source '" + dsId + "'");
    }
    if (ds.getCollection() == null) {
      throw new UnsupportedOperationException("Data source '" + dsId + "' has no collection");
    }
    SolrClient solr = solrClients.apply(ds.getCollection());
    solr.deleteByQuery(ConnectorJob.DATA_SOURCE_FIELD + ":" + ClientUtils.escapeQueryChars(dsId));
    solr.commit();
  }

  /** Null when the data source has no connector db on this node. */
  public ConnectorDb getConnectorDb(String dsId) {
    return dbs.get(dsId);
  }

  /* History of ended jobs: their status maps, oldest first */

  @SuppressWarnings("unchecked")
  private void addHistory(String id, Map<String, Object> run) {
    for (int attempt = 0; ; attempt++) {
      @SuppressWarnings("rawtypes")
      ItemAndVersion<List> item = history.getItem(id);
      List<Object> runs = item.isPresent() ? new ArrayList<Object>(item.get()) : new ArrayList<Object>();
      runs.add(run);
      try {
        if (item.isPresent()) {
          history.putItem(id, runs, item.getVersion());
        } else {
          history.putItem(id, runs, -1, true);
        }
        return;
      } catch (ItemStoreException.ItemVersionException | ItemStoreException.ItemAlreadyExistsException e) {
        if (attempt >= 3) {
          throw e;
        }
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public List<Map<String, Object>> getHistory(String id) {
    ItemAndVersion<List> item = history.getItem(id);
    return item.isPresent() ? (List<Map<String, Object>>) item.get() : new ArrayList<Map<String, Object>>();
  }

  /**
   * The id, the number of runs, the runs per state, the counters summed over all runs, the
   * first start and the last end.
   */
  public Map<String, Object> getCumulativeHistory(String id) {
    Map<String, Long> states = new TreeMap<String, Long>();
    Map<String, Long> counters = new TreeMap<String, Long>();
    Long firstStart = null;
    Long lastEnd = null;
    List<Map<String, Object>> runs = getHistory(id);
    for (Map<String, Object> run : runs) {
      String state = String.valueOf(run.get("state"));
      states.put(state, (states.containsKey(state) ? states.get(state) : 0L) + 1);
      Object c = run.get("counters");
      if (c instanceof Map) {
        for (Map.Entry<?, ?> e : ((Map<?, ?>) c).entrySet()) {
          String k = String.valueOf(e.getKey());
          long v = e.getValue() instanceof Number ? ((Number) e.getValue()).longValue() : 0L;
          counters.put(k, (counters.containsKey(k) ? counters.get(k) : 0L) + v);
        }
      }
      if (run.get("startTime") instanceof Number) {
        long s = ((Number) run.get("startTime")).longValue();
        firstStart = firstStart == null ? s : Math.min(firstStart, s);
      }
      if (run.get("endTime") instanceof Number) {
        long e = ((Number) run.get("endTime")).longValue();
        lastEnd = lastEnd == null ? e : Math.max(lastEnd, e);
      }
    }
    Map<String, Object> res = new LinkedHashMap<String, Object>();
    res.put("id", id);
    res.put("runs", runs.size());
    res.put("states", states);
    res.put("counters", counters);
    res.put("firstStartTime", firstStart);
    res.put("lastEndTime", lastEnd);
    return res;
  }

  public void removeHistory(String id) {
    history.deleteItem(id);
  }
}
