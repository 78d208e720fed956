/*
 * Guice module that creates one MetricRegistry and one HealthCheckRegistry and binds them as
 * instances, so every injection point shares them. It fills the registry with JVM gauges under
 * prefixed names. It then starts a JMX reporter and a JVMMeterHistograms instance on that
 * registry. Both start while configure runs, not when something is injected.
 */
package com.ixsadex.apollo.service.metrics;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.jvm.BufferPoolMetricSet;
import com.codahale.metrics.jvm.FileDescriptorRatioGauge;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;
import com.google.inject.Binder;
import com.google.inject.Module;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CodaHaleMetricsModule implements Module {

  @SuppressWarnings("rawtypes")
  @Override
  public void configure(Binder binder) {

    MetricRegistry metricRegistry = new MetricRegistry();
    binder.bind(MetricRegistry.class).toInstance(metricRegistry);

    HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();
    binder.bind(HealthCheckRegistry.class).toInstance(healthCheckRegistry);

    //Add JVM Metrics
    metricRegistry.registerAll(withPrefix("mem", new MemoryUsageGaugeSet()));
    metricRegistry.registerAll(withPrefix("thread", new ThreadStatesGaugeSet()));
    metricRegistry.registerAll(withPrefix("gc", new GarbageCollectorMetricSet()));
    metricRegistry.register("file-descriptor.ratio", new FileDescriptorRatioGauge());
    metricRegistry.registerAll(withPrefix("buffer-pool", new BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer())));

    //Register all metrics reporters
    JmxReporter jmxReporter = JmxReporter.forRegistry(metricRegistry).build();
    jmxReporter.start();

    // Given the platform memory bean and a period of one minute.
    JVMMeterHistograms jvmMeterThread = new JVMMeterHistograms(metricRegistry, ManagementFactory.getMemoryMXBean(), 1, TimeUnit.MINUTES);
    jvmMeterThread.start();
  }

  /**
   * Copies the set's metrics under "prefix.name" keys, e.g. "heap.used" becomes "mem.heap.used",
   * so names from different sets cannot clash in the registry, which rejects duplicate names.
   */
  private MetricSet withPrefix(final String prefix, final  MetricSet metricSet) {

    final Map<String, Metric> m = new HashMap<String, Metric>();
    for(Map.Entry<String, Metric> stringMetricEntry : metricSet.getMetrics().entrySet()) {
      m.put(prefix+"."+stringMetricEntry.getKey(), stringMetricEntry.getValue());
    }
    // The map is built once, so metrics added to the original set later are not seen.
    return new MetricSet() {
      @Override
      public Map<String, Metric> getMetrics() {
        return m;
      }
    };

  }
}
