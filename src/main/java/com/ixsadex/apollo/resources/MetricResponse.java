/*
 * Streams a MetricRegistry as JSON when JAX-RS writes the response: the constructor builds one
 * ObjectWriter with MetricsModule registered, and write serializes the whole registry straight to
 * the output stream on each call.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

/**
 * The metrics of a registry as JSON, in the metrics-json layout:
 * {"version":..., "gauges":{...}, "counters":{...}, "histograms":{...}, "meters":{...}, "timers":{...}}.
 */
public class MetricResponse implements StreamingOutput {
    private final MetricRegistry registry;
    private final ObjectWriter writer;

    public MetricResponse(MetricRegistry registry, Boolean pretty, TimeUnit rateUnit, TimeUnit durationUnit, boolean showSamples) {
        this.registry = registry;
        // rateUnit and durationUnit set the units meters and timers are reported in; showSamples
        // adds the sample values of histograms and timers.
        ObjectMapper mapper = new ObjectMapper().registerModule(new MetricsModule(rateUnit, durationUnit, showSamples));
        // Only Boolean.TRUE pretty-prints; null gives compact output, like false.
        this.writer = Boolean.TRUE.equals(pretty) ? mapper.writerWithDefaultPrettyPrinter() : mapper.writer();
    }

    @Override
    public void write(OutputStream output) throws IOException, WebApplicationException {
        // The registry is read now, so the values are those at streaming time, not at
        // construction.
        writer.writeValue(output, registry);
    }
}
