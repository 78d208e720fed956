/*
 * Checks that ConnectorsPipelinesRegistrar seeds the ZooKeeper-backed index pipeline and
 * stage-config stores, using an in-process ZooKeeper server and a Curator client. After one
 * register call the test compares the stored names, and checks that a stored stage still carries
 * its settings and that conn_solr's stages come back as their concrete config classes, in order. A
 * second register call must leave a pipeline that is already stored as it is.
 */
package com.ixsadex.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStore;
import com.ixsadex.apollo.pipeline.index.IndexStageConfigStore;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class ConnectorsPipelinesRegistrarTest {

  @Test
  public void storesPipelinesAndStagesOnceAndReadsThemBackAsTheirClasses() throws Exception {
    // Try-with-resources closes in reverse order, so the client is closed before the ZooKeeper
    // server it talks to; RetryOneTime(100) retries a failed operation once, after 100 ms.
    try (TestingServer zk = new TestingServer();
         CuratorFramework client = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100))) {
      // A Curator client must be started before any store can read or write through it.
      client.start();
      final CuratorFramework c = client;
      ObjectMapper mapper = ObjectMapperFactory.create();
      MetricRegistry metrics = new MetricRegistry();
      // The stores get the client directly instead of through a CuratorComponent at readiness.
      IndexPipelineStore pipelines = new IndexPipelineStore(null, metrics, mapper) {{ curatorFramework = c; }};
      // The double-brace body is an anonymous subclass whose instance initializer sets
      // curatorFramework after the superclass constructor has run.
      IndexStageConfigStore stages = new IndexStageConfigStore(null, metrics, mapper) {{ curatorFramework = c; }};
      ConnectorsPipelinesRegistrar registrar = new ConnectorsPipelinesRegistrar(pipelines, stages, mapper);

      // register gets the same two stores that were passed to the constructor.
      registrar.register(pipelines, stages);
      // The TreeSet makes the check independent of listing order; String order puts uppercase
      // before lowercase, which is why conn_solr sorts last.
      assertEquals("[CSV, Default_Data, Discard, Documents_Parsing, Documents_Parsing_debug_logging, JSON, "
          + "Logstash, Source_Code, conn_solr]", new TreeSet<String>(pipelines.listItems(new HashMap<String, Object>())).toString());
      assertEquals("[conn_logging, conn_tika]", new TreeSet<String>(stages.listItems(new HashMap<String, Object>())).toString());
      // Serializing the stored conn_tika stage and finding includeContent true shows that its
      // settings survived the write and read.
      assertTrue(mapper.writeValueAsString(stages.getItem("conn_tika").get()).contains("\"includeContent\":true"));
      List<Class<?>> classes = new ArrayList<Class<?>>();
      // If stages were read back as a general base type, getClass would not match the concrete
      // classes checked below.
      for (StageConfig s : pipelines.getItem("conn_solr").get().stages) {
        classes.add(s.getClass());
      }
      assertEquals(TikaParsingConfig.class, classes.get(0));
      assertEquals(FieldMappingConfig.class, classes.get(1));
      assertEquals(SolrIndexStageConfig.class, classes.get(2));
      assertEquals(8, pipelines.getItem("Documents_Parsing_debug_logging").get().stages.size());

      // A stored pipeline is not overwritten by a later start.
      pipelines.putItem("Discard", new Pipeline("Discard", Collections.singletonList(stages.getItem("conn_tika").get())));
      // Discard was just replaced by a one-stage pipeline, so a size of 1 after this call shows
      // register skipped it.
      registrar.register(pipelines, stages);
      assertEquals(1, pipelines.getItem("Discard").get().stages.size());
    }
  }
}
