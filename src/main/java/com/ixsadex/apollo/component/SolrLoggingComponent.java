package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Date;
import java.util.UUID;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends this service's own log events to the Solr collection "logs", creating and registering
 * that collection when it is missing. An appender on the log4j root logger feeds it; events are
 * kept only while com.ixsadex.apollo.log.enabled is true and at or above
 * com.ixsadex.apollo.log.level (both read on every event). Events of this component, of the
 * buffering client and of the Solr, ZooKeeper, Curator, Jetty and HTTP client libraries are never
 * sent, so a failed flush does not feed itself.
 */
@AutoBindSingleton
@Singleton
public class SolrLoggingComponent {

  private static final Logger LOG = LoggerFactory.getLogger(SolrLoggingComponent.class);

  public static final String COLLECTION_NAME = "logs";

  public static final String TIMESTAMP = "timestamp_dt";
  public static final String LEVEL = "level_s";
  public static final String LOGGER = "logger_s";
  public static final String MESSAGE = "message_t";
  public static final String THREAD = "thread_s";
  public static final String EXCEPTION = "exception_t";

  private static final String LOCK_ZNODE = "/locks/" + SolrLoggingComponent.class.getSimpleName();

  private static final String[] EXCLUDED_LOGGERS = {
      SolrLoggingComponent.class.getName(), BufferingSolrServer.class.getName(),
      "org.apache.solr", "org.apache.zookeeper", "org.apache.curator", "org.eclipse.jetty", "org.apache.http", "httpclient"
  };

  private final SearchClusterComponent searchClusterComponent;
  private final CollectionComponent collectionComponent;
  private final CollectionManager collectionManager;
  private final ConfigurationComponent configurationComponent;
  private final CuratorComponent curatorComponent;

  private final Appender appender = new Appender();

  private volatile BufferingSolrServer buffer;
  private volatile int commitWithin;

  @Inject
  public SolrLoggingComponent(SearchClusterComponent searchClusterComponent,
                              CollectionComponent collectionComponent,
                              CollectionManager collectionManager,
                              ConfigurationComponent configurationComponent,
                              CuratorComponent curatorComponent) {
    this.searchClusterComponent = searchClusterComponent;
    this.collectionComponent = collectionComponent;
    this.collectionManager = collectionManager;
    this.configurationComponent = configurationComponent;
    this.curatorComponent = curatorComponent;
  }

  /**
   * Creates and registers "logs" unless it is registered (one node at a time), then starts
   * feeding it. A failed creation is thrown, so the component never becomes ready.
   */
  @WhenReady
  public void init(CollectionComponent collectionComponent, SearchClusterComponent.DefaultSolrClient defaultSolrClient) throws Exception, RESTError {
    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
    lock.acquire();
    try {
      if (!collectionComponent.hasCollection(COLLECTION_NAME)) {
        String searchClusterName = ConfigurationComponent.getPropertyFromConfigurations("clusterName", "default",
            configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log." + COLLECTION_NAME),
            configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log.default"));
        SolrCloudClient solrClient = (SolrCloudClient) searchClusterComponent.getSolrClientForSearchCluster(searchClusterName);
        Collection logs = new Collection(COLLECTION_NAME, new Date(), searchClusterName, configurationComponent.solrCommitWithin, null);
        logs.type = Collection.CollectionType.LOGS;
        logs.solrParams.numShards = solrClient.getSolrLiveNodesCache().getLiveNodes().size();
        logs.solrParams.replicationFactor = 1;
        LOG.info("Creating the Solr collection '{}' for the application logs", COLLECTION_NAME);
        collectionManager.createCollection(logs, false);
      }
    } finally {
      lock.release();
    }
    buffer = searchClusterComponent.getBufferingSolrServer(COLLECTION_NAME);
    commitWithin = searchClusterComponent.getCommitWithin(COLLECTION_NAME);
    org.apache.log4j.Logger.getRootLogger().addAppender(appender);
  }

  @PreDestroy
  public void shutdown() {
    org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
  }

  private boolean accepts(LoggingEvent event) {
    String logger = event.getLoggerName();
    for (String excluded : EXCLUDED_LOGGERS) {
      if (logger.startsWith(excluded)) {
        return false;
      }
    }
    return configurationComponent.loggingEnabled()
        && event.getLevel().isGreaterOrEqual(Level.toLevel(configurationComponent.logLevel(), Level.INFO));
  }

  private SolrInputDocument toDoc(LoggingEvent event) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("id", UUID.randomUUID().toString());
    doc.addField(TIMESTAMP, new Date(event.getTimeStamp()));
    doc.addField(LEVEL, event.getLevel().toString());
    doc.addField(LOGGER, event.getLoggerName());
    doc.addField(MESSAGE, event.getRenderedMessage());
    doc.addField(THREAD, event.getThreadName());
    String[] exception = event.getThrowableStrRep();
    if (exception != null) {
      StringBuilder text = new StringBuilder();
      for (String line : exception) {
        text.append(line).append('\n');
      }
      doc.addField(EXCEPTION, text.toString());
    }
    return doc;
  }

  /**
   * Adds each accepted event to the buffering client of "logs" (the one SystemResource flushes,
   * as SearchClusterComponent keeps one per collection). Whatever is logged on the same
   * thread while doing so (such as a flush the add triggers) is dropped.
   */
  private class Appender extends AppenderSkeleton {
    private final ThreadLocal<Boolean> sending = new ThreadLocal<>();

    @Override
    protected void append(LoggingEvent event) {
      if (sending.get() != null || !accepts(event)) {
        return;
      }
      sending.set(Boolean.TRUE);
      try {
        buffer.add(toDoc(event), commitWithin);
      } catch (Exception e) {
        LOG.warn("Could not send a log event to the Solr collection '" + COLLECTION_NAME + "'", e);
      } finally {
        sending.remove();
      }
    }

    @Override
    public boolean requiresLayout() {
      return false;
    }

    @Override
    public void close() {
    }
  }
}
