/*
 * Starts a component whose @WhenReady method always throws, then waits until the service's status
 * endpoint reports exactly one error for it. The test needs a JVM of its own, because the failure
 * stays in the service's status afterwards.
 */
package com.ixsadex.apollo.resources;

import static com.ixsadex.apollo.TestService.await;
import static com.ixsadex.apollo.TestService.json;
import static com.ixsadex.apollo.TestService.target;

import com.ixsadex.apollo.TestService;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The service's own status after a component failed to start (its own JVM: the failure stays). */
public class SystemStatusErrorTest {

    public static class Failing {
        @WhenReady
        public void init() {
            // This exception is the startup failure that the status must report as "Failing failed
            // to start".
            throw new IllegalStateException("cannot start");
        }
    }

    @Test
    public void aComponentThatFailsToStartMakesTheStatusAnError() throws Exception {
        final Map<String, Object> error = new LinkedHashMap<>();
        error.put("status", "error");
        error.put("uri", TestService.baseUri() + "/system");
        error.put("messages", Collections.singletonList(Collections.singletonMap("message", "Failing failed to start")));
        error.put("reason", "Failing failed to start");
        // The instance itself is not used; getting it through the service's injector is what leads
        // to its @WhenReady method running and failing.
        TestService.injector().getInstance(Failing.class);
        // Polls until the status list equals the single expected error, with the URI built from
        // the test service's base address.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return json(target("system/status")).equals(Collections.singletonList(error));
            }
        });
    }
}
