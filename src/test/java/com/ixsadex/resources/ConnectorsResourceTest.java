/*
 * Drives the /v1/connectors REST API over HTTP through TestService.target, as a client would.
 * Class setup points the connectors resource directory at a temporary folder, writes three small
 * files and registers LocalFolderConnector under the alias "folder". The tests then create data
 * sources, start jobs, poll until a job leaves the "running" state and query Solr through
 * solr/<collection>/select. They share the static docs folder, COLL and RUN, and each test builds
 * its ids from its own prefix plus RUN, so the tests do not collide.
 */
package com.ixsadex.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.TestService;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.ConnectorManager;
import com.ixsadex.connectors.ConnectorPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.connectors.LocalFolderConnector;

/**
 * /v1/connectors as a user calls it on the running service, with the stand-in folder connector
 * (loaded as "folder") writing to the stub Solr. Ids and the collection are new on every run,
 * because the stub Solr may be shared.
 */
public class ConnectorsResourceTest {
  /**
   * Parses answers into plain Maps, Lists and numbers; small JSON integers come back as Integer,
   * which is why counts are compared with int literals such as 3.
   */
  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();
  /**
   * Relative to the /v1 root that TestService.target resolves against.
   */
  private static final String C = "connectors/";
  /**
   * Current milliseconds in base 36, digits then a–z; for example 1295 would give "zz".
   */
  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
  private static final String COLL = "conn_" + RUN;

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static File docs;

  /** A connector whose job runs until it is stopped. */
  public static class Endless implements ConnectorPlugin {
    public Map<String, DataSourceType> getTypes() {
      return Collections.singletonMap("t", new DataSourceType("t", null, null, null));
    }

    public List<ValidationError> verifyAccess(DataSource ds) {
      return Collections.emptyList();
    }

    /**
     * Polls every 5 ms and returns only when the job is asked to stop, so the job stays "running"
     * until a stop or a forced removal.
     */
    public void crawl(DataSource ds, ConnectorJob job) throws Exception {
      while (!job.isStopping()) {
        Thread.sleep(5);
      }
    }
  }

  @BeforeClass
  public static void loadTheFolderConnector() throws Exception {
    // Set before the first plugin is registered, so plugin resources go under the temporary
    // folder.
    System.setProperty(ConnectorManager.RESOURCES_DIR_KEY, tmp.newFolder("resources").getPath());
    docs = tmp.newFolder("docs");
    for (String name : Arrays.asList("a", "b", "c")) {
      // Each file holds only its own one-letter name, so each is one byte long; the db test relies
      // on this when it expects a size of 1.
      FileUtils.write(new File(docs, name + ".txt"), name);
    }
    // A new alias gives true; pluginsGiveTheirTypesAndSchemas expects false when the same alias is
    // registered again.
    assertEquals(true, call(200, "POST", C + "plugins", null, "alias", "folder", "class_name", "stubs.connectors.LocalFolderConnector"));
  }

  /** Calls /v1/path with query name/value pairs and a JSON body; returns the JSON answer. */
  public static Object call(int status, String method, String path, Object body, String... query) throws Exception {
    WebTarget t = TestService.target(path);
    // Query values come in name/value pairs, so ("alias", "folder") adds ?alias=folder; an odd
    // count makes query[i + 1] throw ArrayIndexOutOfBoundsException.
    for (int i = 0; i < query.length; i += 2) {
      t = t.queryParam(query[i], query[i + 1]);
    }
    // A null body sends no entity, as for GET and DELETE; any other body is sent as its JSON text.
    Response r = t.request().method(method, body == null ? null : Entity.entity(MAPPER.writeValueAsString(body), MediaType.APPLICATION_JSON));
    // The body is read before the status is checked, so a failed assertion shows the server's
    // answer as its message.
    String text = r.readEntity(String.class);
    assertEquals(text, status, r.getStatus());
    // An empty answer, such as a 204, gives null.
    return text == null || text.isEmpty() ? null : MAPPER.readValue(text, Object.class);
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> map(Object o) {
    // Unchecked: a non-map answer fails with ClassCastException only where a value is used.
    return (Map<String, Object>) o;
  }

  /**
   * A null id lets the server assign one. The properties are copied into a HashMap because
   * Collections.singletonMap is immutable and the tests later add, replace or clear entries.
   */
  static Map<String, Object> folderSource(String id, Object path) {
    Map<String, Object> ds = new HashMap<String, Object>();
    ds.put("id", id);
    ds.put("connector", "folder");
    ds.put("type", "folder");
    ds.put("collection", COLL);
    ds.put("properties", new HashMap<String, Object>(Collections.singletonMap("path", path)));
    return ds;
  }

  static Map<String, Object> awaitEnd(String id) throws Exception {
    // Up to 600 polls 50 ms apart, about 30 seconds; the first state other than "running"
    // (finished, stopped, aborted) is returned.
    for (int i = 0; i < 600; i++) {
      Map<String, Object> s = map(call(200, "GET", C + "jobs/" + id, null));
      if (!"running".equals(s.get("state"))) {
        return s;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("job " + id + " did not end");
  }

  /** Adds a folder data source for the three files and runs its job to the end. */
  static Map<String, Object> crawl(String id) throws Exception {
    call(200, "POST", C + "datasources", folderSource(id, docs.getPath()));
    assertEquals(id, map(call(200, "POST", C + "jobs/" + id, null)).get("id"));
    return awaitEnd(id);
  }

  static int found(String q, String fq) throws Exception {
    // numFound is read as an Integer; wt=json asks Solr for a JSON answer.
    return (Integer) map(map(call(200, "GET", "solr/" + COLL + "/select", null, "q", q, "fq", fq, "wt", "json")).get("response")).get("numFound");
  }

  static String codes(Object restError) {
    StringBuilder sb = new StringBuilder();
    // Joins field:code of each error in the order the server returned them, for example
    // "properties.path:value.wrong.type properties.depth:property.unknown".
    for (Object e : (List<?>) map(restError).get("errors")) {
      sb.append(map(e).get("field")).append(':').append(map(e).get("code")).append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  public void pluginsGiveTheirTypesAndSchemas() throws Exception {
    assertEquals(false, call(200, "POST", C + "plugins", null, "alias", "folder", "class_name", "stubs.connectors.LocalFolderConnector"));
    // A class name that cannot be loaded gives a 500.
    call(500, "POST", C + "plugins", null, "alias", "x", "class_name", "no.such.Connector");
    assertTrue(((List<?>) call(200, "GET", C + "plugins", null)).contains("folder"));
    assertEquals(Collections.singletonList("folder"), call(200, "GET", C + "plugins/folder/types", null));
    // listed under the type's own category, by alias, with the type's own name and description
    DataSourceType type = new LocalFolderConnector().getTypes().get(LocalFolderConnector.TYPE);
    Map<String, String> listed = new LinkedHashMap<String, String>();
    listed.put("type", type.getName());
    listed.put("description", type.getDescription());
    // pluginsByCategory maps each category to each alias's list of {type, description}; Map
    // equality ignores the LinkedHashMap order.
    assertEquals(Collections.singletonMap("folder", Collections.singletonList(listed)),
        map(call(200, "GET", C + "pluginsByCategory", null)).get(type.getCategory()));
    // The schema goes through JSON and back, so it compares as the same plain maps and lists as
    // the parsed answer.
    assertEquals(MAPPER.readValue(MAPPER.writeValueAsString(type.getSchema()), Object.class),
        call(200, "GET", C + "plugins/folder/types/" + type.getName(), null));
    // An unknown type name gives 204, no content, not an error status.
    call(204, "GET", C + "plugins/folder/types/nope", null);
  }

  @Test
  public void dataSourcesAreStoredListedUpdatedCountedAndRemoved() throws Exception {
    // Counts are compared relative to this starting value because other tests also add data
    // sources.
    long before = ((Number) map(call(200, "GET", C + "usage", null)).get("datasources")).longValue();
    Map<String, Object> ds = folderSource(null, docs.getPath());
    // A collection of its own, so the listing filtered by collection returns only this data
    // source.
    ds.put("collection", "list" + RUN);
    Map<String, Object> added = map(call(200, "POST", C + "datasources", ds));
    String id = (String) added.get("id");
    // A server-assigned id is 32 lowercase hex characters.
    assertTrue(id, id.matches("[0-9a-f]{32}"));
    assertEquals(added, call(200, "GET", C + "datasources/" + id, null));
    assertEquals(Collections.singletonList(added), call(200, "GET", C + "datasources", null, "collection", "list" + RUN));
    assertEquals(before + 1, ((Number) map(call(200, "GET", C + "usage", null)).get("datasources")).longValue());

    // Without an id the update is accepted; with a different id it is refused with
    // value.not.allowed below.
    added.remove("id");
    map(added.get("properties")).put("path", tmp.getRoot().getPath());
    assertEquals(true, call(200, "PUT", C + "datasources/" + id, added));
    assertEquals(tmp.getRoot().getPath(), map(map(call(200, "GET", C + "datasources/" + id, null)).get("properties")).get("path"));
    added.put("id", "other");
    assertEquals("id:value.not.allowed", codes(call(400, "PUT", C + "datasources/" + id, added)));
    // Posting with an id that is already stored is refused with value.exists.
    assertEquals("id:value.exists", codes(call(400, "POST", C + "datasources", folderSource(id, docs.getPath()))));

    call(204, "DELETE", C + "datasources/" + id, null);
    // an unknown data source: no content, nothing to update, no job
    call(204, "GET", C + "datasources/" + id, null);
    call(204, "GET", C + "jobs/" + id, null);
    // Updating an unknown id answers false with status 200, not an error.
    assertEquals(false, call(200, "PUT", C + "datasources/" + id, folderSource(null, docs.getPath())));
    assertEquals(before, ((Number) map(call(200, "GET", C + "usage", null)).get("datasources")).longValue());
  }

  @Test
  public void validationChecksTheTypeSchemaAndWithVerifyAccessTheFolder() throws Exception {
    Map<String, Object> ds = folderSource(null, 7);
    map(ds.get("properties")).put("depth", 1);
    // A number for path breaks the schema type and depth is not in the schema; path is reported
    // first.
    assertEquals("properties.path:value.wrong.type properties.depth:property.unknown", codes(call(400, "PUT", C + "validation", ds)));
    // remove_unknown_props drops depth instead of reporting it.
    assertEquals("properties.path:value.wrong.type", codes(call(400, "PUT", C + "validation", ds, "remove_unknown_props", "true")));
    map(ds.get("properties")).put("path", docs.getPath());
    assertEquals(Collections.singletonMap("path", docs.getPath()),
        map(call(200, "PUT", C + "validation", ds, "remove_unknown_props", "true", "verify_access", "true")).get("properties"));
    map(ds.get("properties")).clear();
    assertEquals("properties.path:value.required", codes(call(400, "PUT", C + "validation", ds)));

    String missing = new File(docs, "missing").getPath();
    // The schema checks only types and required fields, so a missing folder passes until
    // verify_access runs LocalFolderConnector.verifyAccess.
    call(200, "PUT", C + "validation", folderSource(null, missing));
    assertEquals("properties.path:path.not.readable", codes(call(400, "PUT", C + "validation", folderSource(null, missing), "verify_access", "true")));
    ds = folderSource(null, missing);
    ds.put("connector", "nope");
    assertEquals("connector:connector.unknown", codes(call(400, "PUT", C + "validation", ds)));
  }

  @Test
  public void aJobRecordsEachFileInItsDbAndIndexesIt() throws Exception {
    String id = "job" + RUN;
    Map<String, Object> status = crawl(id);
    assertEquals("finished", status.get("state"));
    assertEquals(3, map(status.get("counters")).get("files"));
    boolean listed = false;
    for (Object job : (List<?>) call(200, "GET", C + "jobs", null, "connector", "folder")) {
      // |= keeps true once any listed job has this id.
      listed |= id.equals(map(job).get("id"));
    }
    assertTrue(listed);
    // The pipeline statistics count 3 documents out of the solr stage, one per file.
    assertEquals(3, map(map(call(200, "GET", C + "jobs/" + id + "/pipeline", null)).get("solr")).get("out"));
    assertEquals(3, found(ConnectorJob.DATA_SOURCE_FIELD + ":" + id, "*:*"));

    String db = C + "datasources/" + id + "/db";
    assertEquals("{files=3}", map(call(200, "GET", db, null)).get("tables").toString());
    // The files are crawled in sorted order, so c.txt is the last key.
    assertEquals("c.txt", map(call(200, "GET", db + "/files", null)).get("lastKey"));
    // start is inclusive: start=b.txt with rows=1 returns only b.txt.
    assertEquals("[b.txt]", map(call(200, "GET", db + "/files/items", null, "start", "b.txt", "rows", "1")).keySet().toString());
    assertEquals(1, map(call(200, "GET", db + "/files/items/a.txt", null)).get("size"));
    call(204, "DELETE", db + "/files/items/a.txt", null);
    assertEquals("[b.txt, c.txt]", map(call(200, "GET", db + "/files/items", null)).keySet().toString());
    // An unknown table gives an empty map, not 204.
    assertEquals(Collections.emptyMap(), call(200, "GET", db + "/nope", null));
    assertEquals(true, call(200, "DELETE", db + "/files", null));
    assertEquals(Collections.emptyMap(), call(200, "GET", db + "/files", null));
    // Deleting the whole db empties its tables.
    call(204, "DELETE", db, null);
    assertEquals(Collections.emptyMap(), call(200, "GET", db, null));
  }

  @Test
  public void deletingTheOutputRemovesOnlyTheDataSourcesDocuments() throws Exception {
    crawl("out1" + RUN);
    crawl("out2" + RUN);
    // Removes only documents whose DATA_SOURCE_FIELD names out1; out2's three documents must
    // remain.
    call(204, "DELETE", C + "datasources/out1" + RUN + "/output", null);
    assertEquals(0, found(ConnectorJob.DATA_SOURCE_FIELD + ":out1" + RUN, "*:*"));
    assertEquals(3, found(ConnectorJob.DATA_SOURCE_FIELD + ":out2" + RUN, "*:*"));
  }

  @Test
  public void theSecurityFilterShowsCrawledFilesOnlyToTheirOwner() throws Exception {
    String id = "acl" + RUN;
    crawl(id);
    // The files were written by this process, so they have the same owner as the folder, and the
    // crawl put that owner in each document's ACL field.
    String owner = Files.getOwner(docs.toPath()).getName();
    String q = ConnectorJob.DATA_SOURCE_FIELD + ":" + id;
    Map<String, Object> filter = map(call(200, "GET", C + "security_filter/" + COLL, null, "username", owner));
    assertEquals(Collections.singletonList(COLL), filter.get("collections"));
    assertEquals(3, found(q, (String) filter.get("filterQuery")));
    // "x" + owner can never equal owner, so the filter matches nothing; without a username it
    // matches nothing either.
    assertEquals(0, found(q, (String) map(call(200, "GET", C + "security_filter/" + COLL, null, "username", "x" + owner)).get("filterQuery")));
    assertEquals(0, found(q, (String) map(call(200, "GET", C + "security_filter/" + COLL, null)).get("filterQuery")));
  }

  @Test
  public void historyKeepsEachRunAndTheirSums() throws Exception {
    String id = "hist" + RUN;
    crawl(id);
    // A second run of the same data source; its status is the second history entry.
    call(200, "POST", C + "jobs/" + id, null);
    awaitEnd(id);
    List<?> runs = (List<?>) call(200, "GET", C + "history/" + id, null);
    assertEquals(2, runs.size());
    assertEquals("finished", map(runs.get(1)).get("state"));
    // The cumulative history's first entry sums both runs: 2 runs and 3 files × 2 = 6.
    Map<String, Object> sum = map(((List<?>) call(200, "GET", C + "history/" + id, null, "cumulative", "true")).get(0));
    assertEquals(2, sum.get("runs"));
    assertEquals(6, map(sum.get("counters")).get("files"));
    call(204, "DELETE", C + "history/" + id, null);
    assertEquals(Collections.emptyList(), call(200, "GET", C + "history/" + id, null));
  }

  @Test
  public void statusHasTheMessagesOfEndedJobs() throws Exception {
    String id = "status" + RUN;
    Map<String, Object> ended = crawl(id);
    // Only the first status entry is read.
    Map<String, Object> status = map(((List<?>) call(200, "GET", C + "status", null)).get(0));
    assertEquals("ok", status.get("status"));
    Map<String, Object> last = null;
    for (Object m : (List<?>) status.get("messages")) {
      // The loop keeps overwriting last, so it ends with the newest message for this job.
      if (map(m).get("message").toString().startsWith("Job '" + id + "'")) {
        last = map(m);
      }
    }
    // The message embeds the counters map as its toString, so it must match the counters of the
    // finished job.
    assertEquals("Job '" + id + "' finished " + ended.get("counters"), last.get("message"));
    assertNotNull(last.get("date"));
  }

  @Test
  public void resourcesAreUploadedListedOpenedAndDeleted() throws Exception {
    String path = C + "plugins/folder/resources";
    FormDataMultiPart form = new FormDataMultiPart();
    // "start urls" is 10 bytes in UTF-8, so the listing reports a size of "10" (as a string).
    form.bodyPart(new StreamDataBodyPart("file", new ByteArrayInputStream("start urls".getBytes("UTF-8")), "urls.txt"));
    // MultiPartFeature must be registered for Jersey to write a FormDataMultiPart body.
    Response r = TestService.target(path + "/urls.txt").queryParam("collection", COLL).register(MultiPartFeature.class)
        .request().post(Entity.entity(form, form.getMediaType()));
    assertEquals(204, r.getStatus());
    List<?> listed = (List<?>) call(200, "GET", path, null, "collection", COLL);
    assertEquals("urls.txt", map(listed.get(0)).get("fileName"));
    assertEquals("10", map(map(listed.get(0)).get("params")).get("size"));
    assertEquals("start urls", TestService.target(path + "/urls.txt").queryParam("collection", COLL).request().get(String.class));
    call(204, "DELETE", path + "/urls.txt", null, "collection", COLL);
    assertEquals(Collections.emptyList(), call(200, "GET", path, null, "collection", COLL));
    call(204, "GET", path + "/urls.txt", null, "collection", COLL);
  }

  @Test
  public void aDataSourceWhoseJobRunsIsRemovedOnlyWithForce() throws Exception {
    call(200, "POST", C + "plugins", null, "alias", "endless", "class_name", Endless.class.getName());
    String id = "endless" + RUN;
    // Endless's type "t" has no schema, so the data source is sent without properties.
    Map<String, Object> ds = folderSource(id, null);
    ds.put("connector", "endless");
    ds.put("type", "t");
    ds.remove("properties");
    call(200, "POST", C + "datasources", ds);
    call(200, "POST", C + "jobs/" + id, null);
    // wait_time gives the stop up to 5000 ms; true means the job stopped within that time.
    assertEquals(true, call(200, "DELETE", C + "jobs/" + id, null, "wait_time", "5000"));
    assertEquals("stopped", map(call(200, "GET", C + "jobs/" + id, null)).get("state"));

    call(200, "POST", C + "jobs/" + id, null);
    // A running job blocks removal with 409 and leaves the job running, as the next check shows.
    call(409, "DELETE", C + "datasources/" + id, null);
    assertEquals("running", map(call(200, "GET", C + "jobs/" + id, null)).get("state"));
    // force removes the data source anyway and ends the running job, which history then records as
    // "aborted".
    call(204, "DELETE", C + "datasources/" + id, null, "force", "true");
    call(204, "GET", C + "datasources/" + id, null);
    List<?> runs = (List<?>) call(200, "GET", C + "history/" + id, null);
    // Entry 0 is the first run, which was stopped; entry 1 is the run ended by the forced removal.
    assertEquals("aborted", map(runs.get(1)).get("state"));
  }
}
