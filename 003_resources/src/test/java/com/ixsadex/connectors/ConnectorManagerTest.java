package com.ixsadex.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Function;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.db.ConnectorDb;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ConnectorManager over a real ZooKeeper, with a Solr client that records what it is sent. */
public class ConnectorManagerTest {
  private static final String FOLDER = "stubs.connectors.LocalFolderConnector";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private TestingServer zk;
  private CuratorFramework curator;
  private final RecordingSolr solr = new RecordingSolr();
  private ConnectorManager mgr;
  private File dir;

  static class RecordingSolr extends SolrClient {
    final List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
    final List<String> deleteQueries = new ArrayList<String>();

    @Override
    public NamedList<Object> request(SolrRequest request, String collection) {
      UpdateRequest u = (UpdateRequest) request;
      if (u.getDocuments() != null) {
        docs.addAll(u.getDocuments());
      }
      if (u.getDeleteQuery() != null) {
        deleteQueries.addAll(u.getDeleteQuery());
      }
      return new NamedList<Object>();
    }

    @Override
    public void shutdown() {
    }
  }

  /** A connector whose job runs until it is stopped. */
  public static class EndlessConnector implements ConnectorPlugin {
    @Override
    public Map<String, DataSourceType> getTypes() {
      return Collections.singletonMap("t", new DataSourceType("t", null, null, null));
    }

    @Override
    public List<ValidationError> verifyAccess(DataSource ds) {
      return Collections.emptyList();
    }

    @Override
    public void crawl(DataSource ds, ConnectorJob job) throws Exception {
      while (!job.isStopping()) {
        Thread.sleep(5);
      }
    }
  }

  @Before
  public void setUp() throws Exception {
    zk = new TestingServer();
    curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100));
    curator.start();
    mgr = new ConnectorManager(curator, new MetricRegistry(), ObjectMapperFactory.create(), new Function<String, SolrClient>() {
      @Override
      public SolrClient apply(String collection) {
        return solr;
      }
    }, tmp.newFolder("resources"));
    dir = tmp.newFolder("docs");
    FileUtils.write(new File(dir, "a.txt"), "alpha");
    FileUtils.write(new File(dir, "b.txt"), "beta");
    assertTrue(mgr.initConnector("folder", FOLDER));
  }

  @After
  public void tearDown() throws Exception {
    curator.close();
    zk.close();
  }

  private DataSource folderSource(String id, Object path) {
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("path", path);
    return new DataSource(id, "folder", "folder", "docs", props);
  }

  private JobStatus awaitEnd(String id) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      JobStatus s = mgr.getStatus(id);
      if (!JobStatus.RUNNING.equals(s.state)) {
        return s;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("job did not end");
  }

  private static String codes(DataSourceValidationException e) {
    StringBuilder sb = new StringBuilder();
    for (ValidationError v : e.getErrors()) {
      sb.append(v.field).append(':').append(v.code).append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  public void folderJobRecordsIndexesAndRemembersEachFile() throws Exception {
    mgr.addDataSource(folderSource("ds1", dir.getPath()));
    mgr.startJob("ds1");
    JobStatus status = awaitEnd("ds1");
    assertEquals(JobStatus.FINISHED, status.state);
    assertEquals(Long.valueOf(2), status.counters.get("files"));

    ConnectorDb db = mgr.getConnectorDb("ds1");
    assertEquals(2, db.getTableStats("files").get("itemCount"));
    assertEquals(2, solr.docs.size());
    assertEquals("ds1", solr.docs.get(0).getFieldValue(ConnectorJob.DATA_SOURCE_FIELD));
    assertEquals(((Map<?, ?>) db.getItem("files", "a.txt")).get("owner"), solr.docs.get(0).getFieldValue("acl_ss"));

    assertEquals(1, mgr.getHistory("ds1").size());
    mgr.startJob("ds1");
    awaitEnd("ds1");
    Map<String, Object> cumulative = mgr.getCumulativeHistory("ds1");
    assertEquals(2, cumulative.get("runs"));
    assertEquals(4L, ((Map<?, ?>) cumulative.get("counters")).get("files"));

    mgr.deleteOutputData("ds1");
    assertEquals("[data_source_s:ds1]", solr.deleteQueries.toString());
  }

  @Test
  public void dataSourcesAreValidatedAgainstTheTypeSchema() throws Exception {
    DataSource ds = folderSource("ds2", 7);
    ds.getProperties().put("depth", 1);
    try {
      mgr.addDataSource(ds);
      fail();
    } catch (DataSourceValidationException e) {
      assertEquals("properties.path:value.wrong.type properties.depth:property.unknown", codes(e));
    }
    ds.getProperties().put("path", dir.getPath());
    DataSource valid = mgr.validateDataSource(ds, true, true);
    assertFalse(valid.getProperties().containsKey("depth"));
    valid.getProperties().remove("path");
    try {
      mgr.validateDataSource(valid, false, false);
      fail();
    } catch (DataSourceValidationException e) {
      assertEquals("properties.path:value.required", codes(e));
    }
    try {
      mgr.validateDataSource(folderSource(null, new File(dir, "missing").getPath()), false, true);
      fail();
    } catch (DataSourceValidationException e) {
      assertEquals("properties.path:path.not.readable", codes(e));
    }
    ds = folderSource("x/y", dir.getPath());
    ds.setConnector("nope");
    try {
      mgr.validateDataSource(ds, false, false);
      fail();
    } catch (DataSourceValidationException e) {
      assertEquals("id:value.not.allowed connector:connector.unknown", codes(e));
    }
    mgr.addDataSource(folderSource("ds2", dir.getPath()));
    try {
      mgr.addDataSource(folderSource("ds2", dir.getPath()));
      fail();
    } catch (DataSourceValidationException e) {
      assertEquals("id:value.exists", codes(e));
    }
    assertFalse(mgr.updateDataSource(folderSource("ds3", dir.getPath())));
  }

  @Test
  public void aRunningJobBlocksRemovalUnlessForced() throws Exception {
    assertTrue(mgr.initConnector("endless", EndlessConnector.class.getName()));
    mgr.addDataSource(new DataSource("ds4", "endless", "t", "docs", null));
    mgr.startJob("ds4");
    try {
      mgr.removeDataSource("ds4", false);
      fail();
    } catch (JobStateException expected) {
    }
    assertTrue(mgr.stopJob("ds4", false, 5000));
    assertEquals(JobStatus.STOPPED, mgr.getStatus("ds4").state);

    mgr.startJob("ds4");
    mgr.removeDataSource("ds4", true);
    assertNull(mgr.getDataSource("ds4"));
    assertNull(mgr.getStatus("ds4"));
    assertEquals("aborted", mgr.getHistory("ds4").get(1).get("state"));
  }
}
