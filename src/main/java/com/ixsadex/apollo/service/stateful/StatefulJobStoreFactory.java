/*
 * Builds ZooKeeper-backed stores that map a job ID to the URI of the node handling it, with one
 * store per job type under the stateful-jobs path. Values are Strings, read and written with the
 * injected Jackson mapper. The persistent flag chooses whether the store is created with
 * persistent or ephemeral ZooKeeper nodes.
 */
package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.codehaus.jackson.map.ObjectMapper;

@Singleton
public class StatefulJobStoreFactory {

  protected final ObjectMapper mapper;
  protected final MetricRegistry metricRegistry;
  protected final CuratorComponent curator;

  @Inject
  public StatefulJobStoreFactory(ObjectMapper mapper, MetricRegistry metricRegistry, CuratorComponent curator) {
    this.mapper = mapper;
    this.metricRegistry = metricRegistry;
    this.curator = curator;
  }

  @WhenReady
  public void init(CuratorComponent curator) {

  }

  public ItemStore<String> createJobStore(String jobType, boolean persistent) {
    // ZKPaths.makePath adds the leading slash, so for jobType "import" the path is
    // "/stateful-jobs/import".
    String storePath = ZKPaths.makePath("stateful-jobs", jobType);
    CreateMode createMode = persistent ? CreateMode.PERSISTENT : CreateMode.EPHEMERAL;
    return new ItemStore<>(curator.get(), metricRegistry, storePath, ItemReaders.newJacksonReader(mapper, String.class),
        ItemWriters.newJacksonWriter(mapper, String.class), createMode);
  }

  /**
   * Built with the ephemeral mode and handed out only through the read-only ItemReadStore type.
   */
  public ItemReadStore<String> createJobReadStore(String jobType) {
    return createJobStore(jobType, false);
  }

}
