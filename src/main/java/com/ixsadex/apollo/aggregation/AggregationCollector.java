package com.ixsadex.apollo.aggregation;

/**
 * Handed in by whoever runs an aggregation: makes the result instances and receives what the
 * aggregator and its scripts emit.
 */
public interface AggregationCollector {

  /** A new, empty result. */
  Aggregatable newInstance();

  /** Receives a finished result, or an event a script emits, under its group key. */
  void emit(String key, Aggregatable message) throws Exception;

  /** Called once the aggregator has emitted all its results. */
  void finish() throws Exception;
}
