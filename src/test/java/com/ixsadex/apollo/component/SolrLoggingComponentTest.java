/*
 * Checks, through the running test service's REST API, that log events become documents in the
 * "logs" Solr collection with their level, logger and timestamp. It also checks that the
 * configured log level and logging switch take effect while the service runs. logAndFind logs a
 * unique message and searches for it; set writes a configuration value and waits until the service
 * reads it back.
 */
package com.ixsadex.apollo.component;

import static org.junit.Assert.*;

import com.ixsadex.apollo.TestService;

import java.util.UUID;

import javax.ws.rs.client.Entity;

import org.junit.Test;

public class SolrLoggingComponentTest {

    /** Logs a new message at this level through the service, which flushes and commits "logs"; the documents found for it. */
    private static String logAndFind(String level) throws Exception {
        // The random UUID makes the message unique, so the search can only find this call's event.
        String message = level + "-" + UUID.randomUUID();
        assertEquals(204, TestService.target("system/logging/test").queryParam("message", message)
                .queryParam("logLevel", level).request().put(Entity.text("")).getStatus());
        return TestService.target("solr/logs/select").queryParam("q", "message_t:\"" + message + "\"")
                .queryParam("wt", "json").request().get(String.class);
    }

    private static void set(String key, String value) throws Exception {
        TestService.target("configurations/" + key).request().put(Entity.json(value)).close();
        // Polls every 100 ms and fails after 100 tries (about 10 s) if the service never reads
        // back the value just written.
        for (int i = 0; !value.equals(TestService.target("configurations/" + key).request().get(String.class)); i++) {
            assertTrue("setting " + key, i < 100);
            Thread.sleep(100);
        }
    }

    @Test
    public void aLogMessageReachesTheLogsCollectionWithItsLevel() throws Exception {
        String found = logAndFind("WARN");
        assertTrue(found, found.contains("\"numFound\":1"));
        assertTrue(found, found.contains("\"level_s\":\"WARN\""));
        assertTrue(found, found.contains("\"logger_s\":\"com.ixsadex.apollo.resources.SystemResource\""));
        assertTrue(found, found.contains("\"timestamp_dt\":"));
    }

    @Test
    public void theLevelAndTheSwitchAreReadOnEveryEvent() throws Exception {
        // The finally block restores level INFO and logging on, so later tests against the same
        // service are not affected.
        try {
            set(ConfigurationComponent.APOLLO_LOG_LEVEL, "WARN");
            // At level WARN an INFO message must not be stored, while a WARN message is.
            assertTrue(logAndFind("INFO").contains("\"numFound\":0"));
            assertTrue(logAndFind("WARN").contains("\"numFound\":1"));
            set(ConfigurationComponent.APOLLO_LOG, "false");
            // With logging switched off, even a WARN message is dropped.
            assertTrue(logAndFind("WARN").contains("\"numFound\":0"));
        } finally {
            set(ConfigurationComponent.APOLLO_LOG_LEVEL, "INFO");
            set(ConfigurationComponent.APOLLO_LOG, "true");
        }
    }
}
