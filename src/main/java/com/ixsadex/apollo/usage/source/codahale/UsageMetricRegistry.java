package com.ixsadex.apollo.usage.source.codahale;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Gives usage counters the application's MetricRegistry, so they are reported with the other
 * metrics.
 */
@Singleton
public class UsageMetricRegistry {

  private final MetricRegistry metricRegistry;

  @Inject
  public UsageMetricRegistry(MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
  }

  public MetricRegistry getMetricRegistry() {
    return metricRegistry;
  }
}
