/*
 * Computes skewness or kurtosis of numeric source values across events. Each event's values
 * increment a Commons Math accumulator stored in the result under the stat field; finishResult
 * removes it and writes its value to the target field when enough values were seen. With toEvent
 * set, the same finish runs on the event against the running accumulator, so each event carries
 * the statistic so far.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;

import org.apache.commons.math3.stat.descriptive.moment.Kurtosis;
import org.apache.commons.math3.stat.descriptive.moment.Skewness;

/** Statistical moments of a series: kurtosis and skewness of a numeric field. */
public class MomentFunction extends AggregatorFunction {

  public static final String F_KURTOSIS = "kurtosis";
  public static final String F_SKEWNESS = "skewness";

  public MomentFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
  }

  @Override
  public boolean processEvent(String key, Aggregatable result, Aggregatable event) {
    switch (spec.type) {
    case F_SKEWNESS: skewness(key, result, event); break;
    case F_KURTOSIS: kurtosis(key, result, event); break;
    }
    return true;
  }

  public void skewness(String key, Aggregatable result, Aggregatable event) {
    List<Number> values = getNumericValues(event, result);
    // An event with no numeric values neither creates the accumulator nor, with toEvent, writes
    // anything to the event.
    if (values.isEmpty()) {
      return;
    }
    Skewness ss = (Skewness)result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      ss = new Skewness();
      result.addField(targetStatField, ss);
    }
    for (Number n : values) {
      ss.increment(n.doubleValue());
    }
    // With toEvent set, the finish step runs against the event, with the result's running
    // accumulator.
    if (toEvent) {
      // skewness_finish then removes the accumulator from the event and writes the current
      // skewness there, leaving the result's copy to keep accumulating.
      event.addField(targetStatField, ss);
      skewness_finish(key, event);
    }
  }

  public void kurtosis(String key, Aggregatable result, Aggregatable event) {
    List<Number> values = getNumericValues(event, result);
    if (values.isEmpty()) {
      return;
    }
    Kurtosis ss = (Kurtosis)result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      ss = new Kurtosis();
      result.addField(targetStatField, ss);
    }
    for (Number n : values) {
      ss.increment(n.doubleValue());
    }
    // As in skewness, the event gets the running kurtosis while the result keeps the accumulator.
    if (toEvent) {
      event.addField(targetStatField, ss);
      kurtosis_finish(key, event);
    }
  }

  @Override
  public void finishResult(String key, Aggregatable result) {
    switch (spec.type) {
    case F_SKEWNESS: skewness_finish(key, result); break;
    case F_KURTOSIS: kurtosis_finish(key, result); break;
    }
  }

  public void skewness_finish(String key, Aggregatable result) {
    Skewness ss = (Skewness)result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      return;
    }
    // Removed before the size check, so a result with too few values ends with neither accumulator
    // nor target; e.g. values 1, 2, 3 give skewness 0.
    result.removeFields(targetStatField);
    if (ss.getN() < 3) {
      return; // minimal requirement
    } else {
      result.addField(targetField, ss.getResult());
    }
  }

  public void kurtosis_finish(String key, Aggregatable result) {
    Kurtosis ss = (Kurtosis)result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      return;
    }
    result.removeFields(targetStatField);
    // Kurtosis needs at least four values, one more than skewness; below that the library yields
    // NaN.
    if (ss.getN() > 3) {
      result.addField(targetField, ss.getResult());
    }
  }

}
