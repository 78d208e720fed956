package com.ixsadex.apollo.aggregation;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of one aggregation run, handed in by whoever runs it: the aggregation type, the
 * collector, the run's time, job id and event type, and the results by group key.
 * <p>
 * With maxResults &gt; 0 the context holds at most that many results: storing one more evicts the
 * oldest, and only then are the listeners told (the aggregator then finishes and emits it).
 * Discarding a result never notifies anyone.
 */
public class AggregationContext {

  /** Told when the context evicts a result on its own. */
  public interface AggregationContextListener {
    void onRemoval(String key, Aggregatable aggregatable);
  }

  /** Counter of results stored under a new key. */
  public static final String COUNTER_RESULTS = "results";
  /** Counter of results evicted because maxResults was reached. */
  public static final String COUNTER_EVICTED = "evicted";

  private final AggregationType aggregationType;
  private final AggregationCollector collector;
  private final String aggregationJobId;
  private final String eventType;
  private final long aggregationTime;
  private final int maxResults;

  private final Map<String, Aggregatable> results = new LinkedHashMap<String, Aggregatable>();
  private final List<AggregationContextListener> listeners = new CopyOnWriteArrayList<AggregationContextListener>();
  private final Map<String, Long> counters = new TreeMap<String, Long>();

  /**
   * @param aggregationTime the run's time in ms: results are stamped with it and decay is measured
   *          back from it
   * @param maxResults results held at most, or 0 (or less) for no limit
   */
  public AggregationContext(AggregationType aggregationType, AggregationCollector collector,
      String aggregationJobId, String eventType, long aggregationTime, int maxResults) {
    this.aggregationType = aggregationType;
    this.collector = collector;
    this.aggregationJobId = aggregationJobId;
    this.eventType = eventType;
    this.aggregationTime = aggregationTime;
    this.maxResults = maxResults;
  }

  /**
   * The key of a group: its fields sorted by name as "name=value", joined by ",". An empty (or null)
   * tuple gives "".
   */
  public static String createTupleKey(Map<String, Object> tuple) {
    if (tuple == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> e : new TreeMap<String, Object>(tuple).entrySet()) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(e.getKey()).append('=').append(e.getValue());
    }
    return sb.toString();
  }

  public Aggregatable getResult(String key) {
    return results.get(key);
  }

  public void setResult(String key, Aggregatable result) {
    if (results.put(key, result) == null) {
      increment(COUNTER_RESULTS);
    }
    if (maxResults <= 0 || results.size() <= maxResults) {
      return;
    }
    List<Map.Entry<String, Aggregatable>> evicted = new ArrayList<Map.Entry<String, Aggregatable>>();
    Iterator<Map.Entry<String, Aggregatable>> it = results.entrySet().iterator();
    while (results.size() > maxResults && it.hasNext()) {
      evicted.add(new AbstractMap.SimpleEntry<String, Aggregatable>(it.next()));
      it.remove();
    }
    // Listeners run after the map is consistent again, so they may use this context.
    for (Map.Entry<String, Aggregatable> e : evicted) {
      increment(COUNTER_EVICTED);
      for (AggregationContextListener listener : listeners) {
        listener.onRemoval(e.getKey(), e.getValue());
      }
    }
  }

  /** A read-only view of the current results. */
  public Map<String, Aggregatable> getResults() {
    return Collections.unmodifiableMap(results);
  }

  public boolean hasResults() {
    return !results.isEmpty();
  }

  /** Removes the result without notifying the listeners. */
  public Aggregatable discardResult(String key) {
    return results.remove(key);
  }

  /** Removes all results without notifying the listeners. */
  public void discardAllResults() {
    results.clear();
  }

  public void addListener(AggregationContextListener listener) {
    listeners.add(listener);
  }

  /** A copy of the counters (see COUNTER_*). */
  public Map<String, Long> getCounters() {
    return new TreeMap<String, Long>(counters);
  }

  public void clearCounters() {
    counters.clear();
  }

  private void increment(String counter) {
    Long n = counters.get(counter);
    counters.put(counter, n == null ? 1L : n + 1);
  }

  /** May be null: the aggregator then only logs what it would emit. */
  public AggregationCollector getCollector() {
    return collector;
  }

  public AggregationType getAggregationType() {
    return aggregationType;
  }

  public String getAggregationJobId() {
    return aggregationJobId;
  }

  public String getEventType() {
    return eventType;
  }

  public long getAggregationTime() {
    return aggregationTime;
  }

  /** The time decay is measured back from: the aggregation time. */
  public long getReferenceTime() {
    return aggregationTime;
  }
}
