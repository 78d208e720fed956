/*
 * Tests ServiceCall and HttpCall against the running test service by reading back the map that
 * execute returns. start fetches one shared Jersey client from the injector's ClientComponent. The
 * call helper points a CallParams at the base URI plus a path. Each test then checks the map's
 * status, mimeType, entity and error entries.
 */
package com.ixsadex.apollo.call.impl;

import static org.junit.Assert.*;

import com.ixsadex.apollo.TestService;
import com.ixsadex.apollo.TestZooKeeper;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.component.ClientComponent;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.ws.rs.client.Client;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceCallTest {
    private static Client client;

    @BeforeClass
    public static void start() throws Exception {
        // The returned URI is discarded, so this is called only for its effects, before the
        // injector is asked for the client.
        TestService.baseUri();
        client = TestZooKeeper.injector().getInstance(ClientComponent.class).getJerseyClient();
    }

    private static Map<String, Object> call(String path, Map<String, String> query, Map<String, Object> headers) throws Exception {
        // CallParams takes the URL, method, query, headers and entity in that order; the method is
        // left null here, yet the ping test still gets 200.
        return new ServiceCall(client, new CallParams(TestService.baseUri() + "/" + path, null, query, headers, null)).execute();
    }

    @Test
    public void aCallGivesStatusMimeTypeAndEntity() throws Exception {
        Map<String, Object> answer = call("system/ping", null, null);
        assertEquals(200, answer.get("status"));
        assertEquals("application/json", answer.get("mimeType"));
        assertEquals("pong", answer.get("entity"));
        assertFalse(answer.containsKey("error"));
    }

    @Test
    public void queryParametersAndHeadersReachTheServer() throws Exception {
        // Only configuration keys under the prefix should come back, so an app key appears and a
        // zk key must not.
        Map<String, Object> answer = new HttpCall(client, new CallParams(TestService.baseUri() + "/configurations", CallMethod.GET,
                Collections.singletonMap("prefix", "com.ixsadex.apollo.app."), null, null)).execute();
        String entity = (String) answer.get("entity");
        assertTrue(entity, entity.contains("com.ixsadex.apollo.app.port"));
        assertFalse(entity, entity.contains("com.ixsadex.apollo.zk.connect"));
        // An Accept header of text/plain changes the answered mimeType, showing the header reached
        // the server.
        answer = call("system/ping", null, Collections.<String, Object>singletonMap("Accept", "text/plain"));
        assertEquals("text/plain", answer.get("mimeType"));
    }

    @Test
    public void anEntityWithoutHeadersIsSent() throws Exception {
        final String key = TestService.baseUri() + "/configurations/com.ixsadex.test.servicecall";
        // A PUT with an entity but null headers; 204 means the store succeeded with no body.
        Map<String, Object> answer = new ServiceCall(client, new CallParams(key, CallMethod.PUT, null, null, "v1")).execute();
        assertEquals(204, answer.get("status"));
        // Polls with TestService.await instead of reading once, so the test passes even if the
        // value becomes readable some time after the 204.
        TestService.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "v1".equals(client.target(key).request().get(String.class));
            }
        });
    }

    @Test
    public void anErrorAnswerGivesTheErrorEntry() throws Exception {
        // For an error status the map carries the decoded RESTError under "error" and has no
        // "entity" key.
        Map<String, Object> answer = call("introspect/no-such-service", null, null);
        assertEquals(404, answer.get("status"));
        assertFalse(answer.containsKey("entity"));
        RESTError error = (RESTError) answer.get("error");
        assertEquals(404, error.getHttpStatus());
        assertEquals("Service 'no-such-service' not found", error.getMessage());
    }
}
