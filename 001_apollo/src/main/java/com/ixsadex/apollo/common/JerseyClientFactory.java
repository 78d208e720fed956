package com.ixsadex.apollo.common;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.netflix.config.AggregatedConfiguration;

import java.io.IOException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

/**
 * Builds the Jersey client used for calls between nodes: JSON through the given Jackson 1 mapper,
 * timeouts (milliseconds) from the configuration, every request timed in the registry.
 */
public class JerseyClientFactory {
    public static final String CONNECT_TIMEOUT = "com.ixsadex.apollo.client.connectTimeout";
    public static final String READ_TIMEOUT = "com.ixsadex.apollo.client.readTimeout";

    private static final String TIMER_CONTEXT = JerseyClientFactory.class.getName() + ".timer";

    public static Client create(MetricRegistry metricRegistry, ObjectMapper objectMapper, AggregatedConfiguration configuration) {
        final Timer timer = metricRegistry.timer(MetricRegistry.name(JerseyClientFactory.class, "requests"));
        ClientConfig config = new ClientConfig();
        config.register(new JacksonJsonProvider(objectMapper));
        config.register(new RequestTimer(timer));
        config.property(ClientProperties.CONNECT_TIMEOUT, configuration.getInt(CONNECT_TIMEOUT, 5000));
        config.property(ClientProperties.READ_TIMEOUT, configuration.getInt(READ_TIMEOUT, 30000));
        return ClientBuilder.newClient(config);
    }

    private static class RequestTimer implements ClientRequestFilter, ClientResponseFilter {
        private final Timer timer;

        RequestTimer(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void filter(ClientRequestContext request) throws IOException {
            request.setProperty(TIMER_CONTEXT, timer.time());
        }

        @Override
        public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
            Object context = request.getProperty(TIMER_CONTEXT);
            if (context instanceof Timer.Context) {
                ((Timer.Context) context).stop();
            }
        }
    }
}
