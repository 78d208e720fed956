package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Inject;
import com.ixsadex.apollo.aggregation.AggregationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementations of this class should build a single type of {@link EventAggregator}
 */
public abstract class AggregatorBuilder {

  protected AggregatorFunctionFactory functionFactory;
  private static final Logger LOG = LoggerFactory.getLogger(AggregatorBuilder.class);

  @Inject
  public AggregatorBuilder(AggregatorFunctionFactory functionFactory) {
    this.functionFactory = functionFactory;
  }
  
  /**
   * Each call creates a fresh aggregator. Any Exception or Error is logged and yields null, so
   * callers must check for null.
   */
  public EventAggregator build(AggregationContext context) {
    try {
      EventAggregator aggregator = newInstance();
      aggregator.init(this.getName(), context, functionFactory);
      return aggregator;
    } catch (Exception | Error e) {
      // TODO: make sure we handle the Error case with appropriate jobs
      // not "this": toString() calls newInstance() again, which may be what failed
      LOG.warn("Error creating aggregator '" + getName() + "'", e);
      return null;
    }
  }
  
  public abstract EventAggregator newInstance();
  
  public abstract String getName();
  
  
  @Override
  public String toString() {
    // Calls newInstance() just to report the aggregator class, so every toString creates a
    // throwaway instance.
    return "AggregatorBuilder [name='" + getName() + "'"+ ", aggregatorClass=" + newInstance().getClass() + "]";
  }
}
