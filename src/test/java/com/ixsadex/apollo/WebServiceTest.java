/*
 * Tests the running web service end to end over HTTP. All tests share the one service that
 * TestService starts on the first baseUri call in this JVM. Requests are built with target, JSON
 * answers are read as nested maps and lists, and values are picked out with at. Changes that reach
 * the service through ZooKeeper watches or scheduled tasks are polled with await instead of
 * asserted once. The audit tests tag each ping with an X-Marker header and count its logged
 * document in audit_logs with numFound.
 */
package com.ixsadex.apollo;

import com.google.common.eventbus.EventBus;
import com.ixsadex.apollo.component.AuditComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.startup.events.DependenciesFoundEvent;
import com.ixsadex.apollo.startup.events.ReadyEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.ixsadex.apollo.TestService.await;
import static com.ixsadex.apollo.TestService.json;
import static com.ixsadex.apollo.TestService.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Every REST group of the service as a user reaches it over HTTP, audit logging included. */
public class WebServiceTest {
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        // This is set before baseUri, which starts the service only on its first call in this JVM,
        // so the service starts with the value already in place.
        System.setProperty("com.ixsadex.apollo.solr.commitWithin", "500");
        base = TestService.baseUri();
    }

    /**
     * Entity.json sends the string as it is, so a plain value such as "one" becomes the request
     * body.
     */
    static Response put(String path, String body) throws Exception {
        return target(path).request().put(Entity.json(body));
    }

    /**
     * Arguments alternate key and value: map("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException. Map equality
     * ignores order, so these maps compare equal to parsed JSON maps.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void everyBaseServiceIsRegisteredAndAnswersItsStatus() throws Exception {
        Map<String, List<String>> up = json(target("nodes/up"));
        for (String name : Arrays.asList("configurations", "history", "introspect", "nodes", "registration",
                "searchCluster", "solrAdmin", "solr", "system", "usage")) {
            // Each service must be registered with exactly one URI, base plus its name; for
            // example "system-v1" maps to base + "/system". Its status endpoint must answer a
            // one-element list.
            assertEquals(Collections.singletonList(base + "/" + name), up.get(name + "-v1"));
            assertEquals(Collections.singletonList(map("status", "ok", "uri", base + "/" + name)), json(target(name + "/status")));
        }
        String node = base.substring(0, base.length() - "/v1".length());
        assertEquals(Collections.singletonList(node.substring("http://".length())), json(target("nodes/hosts")));
        Map<String, List<String>> byHost = json(target("nodes/upByHost"));
        // Only this node runs, so its entry in upByHost must hold the same service names as
        // nodes/up. The two are compared as sets because the order is not fixed.
        assertEquals(up.keySet(), new java.util.HashSet<>(byHost.get(node)));
    }

    @Test
    public void configurations() throws Exception {
        String port = base.split(":")[2].split("/")[0];
        Map<String, Object> app = map("com.ixsadex.apollo.app.hostname", "localhost", "com.ixsadex.apollo.app.port", port);
        assertEquals(app, json(target("configurations").queryParam("prefix", "com.ixsadex.apollo.app")));
        assertEquals(Collections.emptyMap(), json(target("configurations").queryParam("prefix", "apollo.app"))); // a prefix starts the key
        assertEquals(app, json(target("configurations").queryParam("pattern", "com\\.ixsadex\\.apollo\\.app\\..*")));
        // With verbose, each value is keyed by its source; the port comes from the system property
        // that TestService set.
        assertEquals(map("com.ixsadex.apollo.app.port", map("systemProperties", port)),
                json(target("configurations").queryParam("prefix", "com.ixsadex.apollo.app.port").queryParam("verbose", true)));
        assertEquals("localhost", target("configurations/com.ixsadex.apollo.app.hostname").request().get(String.class));

        final String key = "com.ixsadex.test.web";
        // PUT and POST both set the value. A read may still return the old value until the
        // ZooKeeper watch delivers the change, hence the await.
        assertEquals(204, put("configurations/" + key, "one").getStatus());
        assertEquals(204, target("configurations/" + key).request().post(Entity.text("two")).getStatus());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "two".equals(target("configurations/" + key).request().get(String.class));
            }
        });
        // After the write, the verbose source becomes "zookeeper" instead of a system property.
        assertEquals(map(key, map("zookeeper", "two")), json(target("configurations").queryParam("prefix", key).queryParam("verbose", true)));
        Object history = json(target("history/configurations/items/" + key));
        // Each write is recorded in the configuration history as its own event, oldest first.
        assertEquals(Arrays.asList("one", "two"), Arrays.asList(at(history, "events", 0, "details", key), at(history, "events", 1, "details", key)));
    }

    @Test
    public void history() throws Exception {
        assertEquals(204, put("history/webtest", "{\"action\":\"start\",\"status\":\"ok\"}").getStatus());
        assertEquals(204, put("history/webtest/items/a", "{\"action\":\"edit\",\"details\":{\"k\":\"v\"}}").getStatus());
        assertEquals(204, put("history/webtest/items/b", "{\"action\":\"edit\"}").getStatus());
        assertTrue(((List<?>) json(target("history"))).contains("webtest"));
        assertEquals("start", at(json(target("history/webtest")), "events", 0, "action"));
        assertEquals(map("k", "v"), at(json(target("history/webtest/items/a")), "events", 0, "details"));
        // Listing order is not asserted, so the names are sorted in place before comparing.
        assertEquals(Arrays.asList("a", "b"), sorted(json(target("history/webtest/items"))));

        // Deletion works at three levels: one item, all items of a name, and the name itself. A
        // deleted name still answers, with an empty events list.
        assertEquals(204, target("history/webtest/items/a").request().delete().getStatus());
        assertEquals(Collections.singletonList("b"), json(target("history/webtest/items")));
        assertEquals(204, target("history/webtest/items").request().delete().getStatus());
        assertEquals(Collections.emptyList(), json(target("history/webtest/items")));
        assertEquals(204, target("history/webtest").request().delete().getStatus());
        assertEquals(map("events", Collections.emptyList()), json(target("history/webtest")));
        assertFalse(((List<?>) json(target("history"))).contains("webtest"));
        // Recreates a name so that the final DELETE on history has something to remove; the
        // response is not checked.
        put("history/webtest", "{\"action\":\"again\"}");
        assertEquals(204, target("history").request().delete().getStatus());
        assertEquals(Collections.emptyList(), json(target("history")));
    }

    /** The value under the path of map keys and list indexes. */
    static Object at(Object json, Object... path) {
        // An Integer step indexes a list and any other step looks up a map key: at(doc, "events",
        // 0, "action") reads doc.events[0].action. A missing key yields null, and the next step
        // then throws NullPointerException.
        for (Object step : path) {
            json = step instanceof Integer ? ((List<?>) json).get((Integer) step) : ((Map<?, ?>) json).get(step);
        }
        return json;
    }

    static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    public void introspect() throws Exception {
        // The full listing keys services by registered name with "-v1"; local=true keys this
        // node's resources by bare name; both describe the same methods.
        Map<String, Map<String, Object>> all = json(target("introspect"));
        assertEquals("com.ixsadex.apollo.resources.SystemResource", all.get("system-v1").get("name"));
        assertEquals(all.get("system-v1"), json(target("introspect/system-v1")));
        Map<String, Map<String, Object>> local = json(target("introspect").queryParam("local", true));
        assertEquals("com.ixsadex.apollo.resources.NodesResource", local.get("nodes").get("name"));
        assertEquals(at(all, "system-v1", "methods"), at(local, "system", "methods"));

        Response missing = target("introspect/nosuch").request().get();
        assertEquals(404, missing.getStatus());
        // The error answer is JSON with httpStatus, details and type.code.
        Object error = TestService.json(missing.readEntity(String.class));
        assertEquals(Arrays.asList(404, "Service 'nosuch' not found", 1),
                Arrays.asList(at(error, "httpStatus"), at(error, "details"), at(error, "type", "code")));
    }

    public static class Waited {
    }

    public static class Waiter {
        @WhenReady
        public void init(Waited waited) {
        }
    }

    @Test
    public void system() throws Exception {
        assertEquals("pong", target("system/ping").request().get(String.class));
        Response teapot = target("system/teapot").request().get();
        assertEquals(418, teapot.getStatus());
        assertEquals(Arrays.asList("short", "stout"), TestService.json(teapot.readEntity(String.class)));
        // The text/plain dump must mention the quoted thread name "main"; the JSON form is a list
        // of threads, and more than five are expected.
        assertTrue(target("system/threads").request("text/plain").get(String.class).contains("\"main\""));
        assertTrue(((List<?>) json(target("system/threads"))).size() > 5);

        // metricNames groups the matching names by metric kind and lists empty kinds as empty
        // lists; the Java string yields the regex mem\.heap\..* here.
        assertEquals(map("gauges", Arrays.asList("mem.heap.committed", "mem.heap.init", "mem.heap.max", "mem.heap.usage", "mem.heap.used"),
                "counters", Collections.emptyList(), "histograms", Collections.singletonList("mem.heap.used.histogram"),
                "meters", Collections.emptyList(), "timers", Collections.emptyList()),
                json(target("system/metricNames").queryParam("pattern", "mem\\.heap\\..*")));
        Map<String, List<String>> gc = json(target("system/metricNames").queryParam("prefix", "gc"));
        assertFalse(gc.get("gauges").isEmpty());
        for (String name : gc.get("gauges")) {
            assertTrue(name.startsWith("gc."));
        }
        Map<String, Map<String, Object>> single = json(target("system/metric/mem.heap.max"));
        assertEquals(Collections.singleton("mem.heap.max"), single.get("gauges").keySet());
        String timer = "com.ixsadex.apollo.component.HistoryStore.getItem";
        // This GET is made so that the HistoryStore.getItem timer has recorded a call before the
        // metrics query below asks for it.
        json(target("history/system"));
        Map<?, ?> values = (Map<?, ?>) at(json(target("system/metrics").queryParam("pattern", timer)
                .queryParam("rateUnit", "minutes").queryParam("durationUnit", "milliseconds").queryParam("showSamples", true)), "timers", timer);
        // rateUnit=minutes must show as "calls/minute", and showSamples must add a "values" entry.
        assertEquals(Arrays.asList("calls/minute", "milliseconds", true),
                Arrays.asList(values.get("rate_units"), values.get("duration_units"), values.containsKey("values")));
        assertTrue(((Map<?, ?>) json(target("system/version"))).containsKey("system"));
        assertEquals(204, target("system/buffers").request().put(Entity.json("")).getStatus());

        // a component waiting for a dependency keeps the status at "starting"
        EventBus bus = TestService.injector().getInstance(EventBus.class);
        // Posting DependenciesFoundEvent with Waiter's init registers one waiting component, so
        // status must change to "starting" with a message and a reason.
        bus.post(new DependenciesFoundEvent(new Waiter(), Collections.singletonList(Waiter.class.getMethod("init", Waited.class))));
        final WebTarget status = target("system/status");
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return json(status).equals(Collections.singletonList(map("status", "starting", "uri", base + "/system",
                        "messages", Collections.singletonList(map("message", "1 component still waiting to start")),
                        "reason", "1 component still waiting to start")));
            }
        });
        // A ReadyEvent for a Waited releases the waiter, and the status must go back to plain "ok"
        // with no messages.
        bus.post(new ReadyEvent(new Waited()));
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return json(status).equals(Collections.singletonList(map("status", "ok", "uri", base + "/system")));
            }
        });
    }

    @Test
    public void solrAdminProxiesEveryVerbToTheSearchCluster() throws Exception {
        // The nanoTime suffix keeps the new collection's name apart from any collection already
        // registered on the shared ZooKeeper.
        String name = "webtest" + System.nanoTime();
        WebTarget collections = target("solrAdmin/default/admin/collections").queryParam("wt", "json");
        Map<String, Object> created = json(collections.queryParam("action", "CREATE").queryParam("name", name)
                .queryParam("numShards", 1).queryParam("collection.configName", "default"));
        assertTrue(created.containsKey("success"));
        assertTrue(((List<?>) at(json(collections.queryParam("action", "LIST")), "collections")).contains(name));

        WebTarget select = target("solrAdmin/default/" + name + "/select").queryParam("q", "*:*").queryParam("wt", "json");
        assertEquals(200, select.request().head().getStatus());
        assertEquals(200, select.request().options().getStatus());
        // commit=true makes the document searchable at once, so the select below must find exactly
        // one.
        assertEquals(200, target("solrAdmin/default/" + name + "/update").queryParam("commit", true).request()
                .post(Entity.json("[{\"id\":\"d1\"}]")).getStatus());
        assertEquals(1, at(json(select), "response", "numFound"));
        Response config = target("solrAdmin/default/" + name + "/config").queryParam("wt", "json").request().put(Entity.json("{}"));
        assertTrue(config.readEntity(String.class).contains("\"config\""));
        // SUPPRESS_HTTP_COMPLIANCE_VALIDATION lets Jersey send a PUT with no entity, which it
        // otherwise refuses, so that the proxy's handling of a bodiless PUT is exercised.
        Response bodiless = target("solrAdmin/default/" + name + "/config").queryParam("wt", "json").request()
                .property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true).method("PUT");
        assertTrue(bodiless.readEntity(String.class).contains("\"config\""));
        Response delete = target("solrAdmin/default/" + name + "/schema/fields/id").request().delete();
        assertEquals("Solr's schema API refuses it", 405, delete.getStatus());
        json(collections.queryParam("action", "DELETE").queryParam("name", name));

        // An unknown cluster name must give 404, not a proxied error.
        assertEquals(404, target("solrAdmin/nosuch/admin/collections").request().get().getStatus());
    }

    @Test
    public void solrProxyServesRegisteredCollectionsOnly() throws Exception {
        assertEquals(200, target("solr").request().get().getStatus());
        String id = "webtest" + System.nanoTime();
        // audit_logs is a registered collection, so writes through the proxy reach it; an unknown
        // collection gives 404.
        assertEquals(200, target("solr/audit_logs/update").queryParam("commit", true).request()
                .post(Entity.json("[{\"id\":\"" + id + "\"}]")).getStatus());
        assertEquals(1, numFound("id:" + id));
        assertEquals(404, target("solr/nosuch/select").request().get().getStatus());
    }

    static int numFound(String query) throws Exception {
        // Reads numFound from Solr's JSON answer, which the parser gives as an Integer, so the
        // cast holds for these small counts.
        return (Integer) at(json(target("solr/audit_logs/select").queryParam("q", query).queryParam("wt", "json")), "response", "numFound");
    }

    static void call(String marker, String origin) throws Exception {
        // Sends a ping with the marker, an Authorization header and a fusion-audit-origin header;
        // the origin value decides which audit setting applies to the request.
        target("system/ping").request().header("X-Marker", marker).header("Authorization", "Basic eDp5")
                .header("fusion-audit-origin", origin).get(String.class);
    }

    static void awaitLogged(final String marker) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                target("system/buffers").request().put(Entity.json(""));
                // Exactly one logged document is required, so a duplicate entry keeps the loop
                // polling until await fails.
                return numFound("request.header.x-marker_ss:" + marker) == 1;
            }
        });
    }

    @Test
    public void auditLog() throws Exception {
        final AuditComponent audit = TestService.injector().getInstance(AuditComponent.class);
        String run = "m" + System.nanoTime();
        call(run + "internal", "internal");
        call(run + "first", "user");
        awaitLogged(run + "first");
        Map<?, ?> doc = (Map<?, ?>) at(json(target("solr/audit_logs/select").queryParam("wt", "json")
                .queryParam("q", "request.header.x-marker_ss:" + run + "first")), "response", "docs", 0);
        assertEquals(Arrays.asList("GET", "system/ping", 200, Collections.singletonList("user")),
                Arrays.asList(doc.get("request.method_s"), doc.get("request.path_s"), doc.get("response.status_i"), doc.get("request.header.fusion-audit-origin_ss")));
        assertFalse(doc.toString().toLowerCase().contains("authorization"));
        // The internal ping was sent before the user ping and that ping is already logged, so a
        // count of zero means internal requests are skipped while internal logging is off.
        assertEquals(0, numFound("request.header.x-marker_ss:" + run + "internal"));

        // The test waits until AuditComponent reports the new setting, because it arrives through
        // ZooKeeper.
        assertEquals(204, put("configurations/com.ixsadex.apollo.auditlog.internal.enabled", "true").getStatus());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return audit.internalEnabled();
            }
        });
        call(run + "internal2", "internal");
        awaitLogged(run + "internal2");
        put("configurations/com.ixsadex.apollo.auditlog.internal.enabled", "false");

        // The "off" ping made while auditing is disabled must never be logged. This is checked
        // only after the later "on" ping is logged, so the log has caught up by then.
        assertEquals(204, put("configurations/com.ixsadex.apollo.auditlog.enabled", "false").getStatus());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !audit.enabled();
            }
        });
        call(run + "off", "user");
        // enabling registers audit_logs again when it is missing, with the replication factor configured for it
        TestService.injector().getInstance(CuratorComponent.class).get().delete().forPath("/collections/audit_logs");
        final String replicationFactor = "configurations/com.ixsadex.apollo.solr.log.audit_logs.replicationFactor";
        // The replication factor is set and awaited before re-enabling, so that the registration
        // reads 3.
        put(replicationFactor, "3");
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "3".equals(target(replicationFactor).request().get(String.class));
            }
        });
        put("configurations/com.ixsadex.apollo.auditlog.enabled", "true");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return audit.enabled();
            }
        });
        assertEquals(3, (int) TestService.injector().getInstance(CollectionComponent.class)
                .getCollection(AuditComponent.COLLECTION_NAME).get().solrParams.replicationFactor);
        call(run + "on", "user");
        awaitLogged(run + "on");
        assertEquals(0, numFound("request.header.x-marker_ss:" + run + "off"));

        // the clean-up task deletes documents older than keep_for (7 days), here every second
        final String old = run + "old";
        // A document whose timestamp_dt lies far in the past is written directly, so the clean-up
        // task has something old enough to delete.
        target("solr/audit_logs/update").queryParam("commit", true).request()
                .post(Entity.json("[{\"id\":\"" + old + "\",\"timestamp_dt\":\"2000-01-01T00:00:00Z\"}]"));
        assertEquals(1, numFound("id:" + old));
        put("configurations/com.ixsadex.apollo.auditlog.clean_up.schedule", "1");
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return numFound("id:" + old) == 0;
            }
        });
        // The clean-up must remove only old documents, so the recent "on" entry is still there.
        assertEquals(1, numFound("request.header.x-marker_ss:" + run + "on"));
    }
}
