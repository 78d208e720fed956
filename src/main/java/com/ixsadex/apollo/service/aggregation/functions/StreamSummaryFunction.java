/*
 * Estimates either the most frequent values (topk) or the number of distinct values (cardinality)
 * of a field. The constructor checks the error and k parameters. processEvent dispatches on spec
 * type to topk or cardinality. Each of these keeps a StreamSummary or HyperLogLog under the
 * result's hidden stat field and feeds every value into it. finishResult, or the toEvent path
 * after each event, calls the matching finish method, which turns the accumulator into output
 * fields and removes it.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.clearspring.analytics.stream.Counter;
import com.clearspring.analytics.stream.StreamSummary;
import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;

/**
 * Function implementations for topk and cardinality, based on
 * {@link com.clearspring.analytics.stream.StreamSummary} and
 * {@link com.clearspring.analytics.stream.cardinality.HyperLogLog} respectively
 * 
 */
public class StreamSummaryFunction extends AggregatorFunction {

  /**
   * Topk will use a StreamSummary to estimate the most frequent values for a particular field
   */
  public static final String F_TOPK = "topk";

  /**
   * Cardinality function will use a HyperLogLog cardinality estimator to estimate the number of unique values for some
   * particular field.
   */
  public static final String F_CARDINALITY = "cardinality"; // Using a HyperLogLog
  public static final String SP_ERROR = "error";
  public static final double DEFAULT_STD_ERROR = 0.01d; // must be > 0.0001
  public static final int DEFAULT_TOP_K = 10;
  public static final String SP_K = "k";

  private int topK = DEFAULT_TOP_K;

  // for hyperloglog counter
  private double hllStddev = DEFAULT_STD_ERROR;

  public StreamSummaryFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    super(spec, context);

    // error sets the HyperLogLog relative standard deviation; a value at or below 0.0001 fails
    // construction instead of falling back to the default.
    Number n = getNumericParam(SP_ERROR);
    if (n != null) {
      double d = n.doubleValue();
      if (d > 1E-4) {
        hllStddev = d;
      } else {
        throw new Exception("error " + d + " must be > 0.0001");
      }
    }

    // A missing k, or one below 1, falls back to 10; k of 0 or -3 both give 10.
    n = getNumericParam(SP_K);
    if (n == null) {
      topK = DEFAULT_TOP_K;
    } else {
      int k = n.intValue();
      if (k > 0) {
        topK = k;
      } else {
        topK = DEFAULT_TOP_K;
      }
    }
  }

  @Override
  public boolean processEvent(String key, Aggregatable result, Aggregatable event) {

    switch (spec.type) {
      case F_TOPK:
        topk(key, result, event);
        break;
      case F_CARDINALITY:
        cardinality(key, result, event);
        break;
    }

    return true;
  }

  public void cardinality(String key, Aggregatable result, Aggregatable event) {
    List<String> values = getStringValues(event, result);

    if (values.isEmpty()) {
      return;
    }

    // The estimator is created once per result with the configured error and reused for later
    // events.
    HyperLogLog hll = (HyperLogLog) result.getFirstFieldValue(targetStatField);
    if (hll == null) {
      hll = new HyperLogLog(hllStddev);
      result.addField(targetStatField, hll);
    }

    for (Object o : values) {
      hll.offer(o);
    }
    // With toEvent, the event is finished with the result's running estimator.
    if (toEvent) {
      event.addField(targetStatField, hll);
      cardinality_finish(key, event);
    }
  }

  public void topk(String key, Aggregatable result, Aggregatable event) {
    List<Object> values = getValues(event, result);

    if (values.isEmpty()) {
      return;
    }

    @SuppressWarnings("unchecked")
    StreamSummary<Object> ss = (StreamSummary<Object>) result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      // Capacity is ten times the larger of k and 10, so k=5 gives 100 counters and k=25 gives
      // 250, leaving room beyond k for the counts to settle.
      int ssCapacity = (topK > DEFAULT_TOP_K) ? (topK * 10) : (DEFAULT_TOP_K * 10);
      ss = new StreamSummary<Object>(ssCapacity);
      result.addField(targetStatField, ss);
    }

    for (Object o : values) {
      ss.offer(o);
    }
    if (toEvent) {
      event.addField(targetStatField, ss);
      topk_finish(key, event);
    }
  }

  @Override
  public void finishResult(String key, Aggregatable result) {
    switch (spec.type) {
      case F_TOPK:
        topk_finish(key, result);
        break;
      case F_CARDINALITY:
        cardinality_finish(key, result);
        break;
    }
  }

  public void topk_finish(String key, Aggregatable result) {
    @SuppressWarnings("unchecked")
    StreamSummary<Object> ss = (StreamSummary<Object>) result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      return;
    }

    // Asks for at most k counters; fewer come back when fewer distinct values were seen.
    List<Counter<Object>> counters = ss.topK(topK);
    if (!counters.isEmpty()) {
      for (Counter<Object> c : counters) {
        // The three fields are written together for each counter, in topK order, so they line up
        // by position.
        result.addField("counts." + targetField, c.getCount());
        result.addField("errors." + targetField, c.getError());
        result.addField("values." + targetField, c.getItem());
      }
    }
    // The summary is dropped even when no counters were produced, so a later finish returns early.
    result.removeFields(targetStatField);
  }

  public void cardinality_finish(String key, Aggregatable result) {
    HyperLogLog hll = (HyperLogLog) result.getFirstFieldValue(targetStatField);
    if (hll == null) {
      return;
    }
    // Unlike topk, the output is a single estimated count in targetField.
    result.removeFields(targetStatField);
    result.addField(targetField, hll.cardinality());
  }
}
