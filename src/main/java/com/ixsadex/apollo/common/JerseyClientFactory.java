/*
 * Builds the Jersey client that nodes use to call one another. It registers a Jackson 1 JSON
 * provider around the caller's ObjectMapper and sets connect and read timeouts from configuration
 * keys, falling back to defaults. The MetricRegistry argument is accepted but not used in the
 * shown body.
 */
package com.ixsadex.apollo.common;

import com.codahale.metrics.MetricRegistry;
import com.netflix.config.AggregatedConfiguration;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

/**
 * Builds the Jersey client used for calls between nodes: JSON through the given Jackson 1 mapper,
 * timeouts (milliseconds) from the configuration.
 */
public class JerseyClientFactory {
    /**
     * Configuration key for the connect timeout in milliseconds; 5000 applies when the key is
     * unset.
     */
    public static final String CONNECT_TIMEOUT = "com.ixsadex.apollo.client.connectTimeout";
    /**
     * Configuration key for the read timeout in milliseconds; 30000 applies when the key is unset.
     */
    public static final String READ_TIMEOUT = "com.ixsadex.apollo.client.readTimeout";

    public static Client create(MetricRegistry metricRegistry, ObjectMapper objectMapper, AggregatedConfiguration configuration) {
        ClientConfig config = new ClientConfig();
        // Uses the caller's mapper, for example one from ObjectMapperFactory, so client JSON
        // follows the same date and null rules.
        config.register(new JacksonJsonProvider(objectMapper));
        config.property(ClientProperties.CONNECT_TIMEOUT, configuration.getInt(CONNECT_TIMEOUT, 5000));
        config.property(ClientProperties.READ_TIMEOUT, configuration.getInt(READ_TIMEOUT, 30000));
        return ClientBuilder.newClient(config);
    }
}
