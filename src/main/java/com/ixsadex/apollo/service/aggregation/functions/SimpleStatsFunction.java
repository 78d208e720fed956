/*
 * Computes one summary statistic per spec. For count, the number of values seen is added straight
 * into the target field. For every other type, numeric values go into a SummaryStatistics kept
 * under the hidden stat field on the result, and finishResult later replaces that accumulator with
 * the chosen statistic. Finishing removes the accumulator, so it must come after the events; a
 * finish that finds no accumulator does nothing.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

/**
 * Function implementation for simple stats based on {@link SummaryStatistics SummaryStatistics}
 *
 */
public class SimpleStatsFunction extends AggregatorFunction {

  public static final String F_COUNT = "count";
  public static final String F_MEAN = "mean";
  public static final String F_GEO_MEAN = "geoMean";
  public static final String F_STDDEV = "stddev";
  public static final String F_MAX = "max";
  public static final String F_MIN = "min";
  public static final String F_SUM = "sum";
  public static final String F_SUM_OF_LOGS = "sumOfLogs";
  public static final String F_SUM_OF_SQUARES = "sumOfSquares";
  public static final String F_VARIANCE = "variance";


  public SimpleStatsFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
  }

  private static final Integer INT_0 = Integer.valueOf(0);

  @Override
  public boolean processEvent(String key, Aggregatable result, Aggregatable event) {

    if (spec.type.equals(F_COUNT)) {
      List<Object> values = getValues(event, result);
      if (values.isEmpty()) {
        return true;
      }
      // The running count starts at zero when the field is absent; e.g. a stored 3 plus 2 new
      // values gives 5.
      Number Count = (Number) getFirstFieldValue(event, result, targetField, toEvent);
      if (Count == null) {
        Count = INT_0;
      }

      int count = Count.intValue() + values.size();
      setField(event, result, targetField, count);
    } else {
      List<Number> values = getNumericValues(event, result);
      if (values.isEmpty()) {
        return true;
      }

      // The accumulator is reused for every event on the same result, so values pile up until
      // finishResult removes it.
      SummaryStatistics ss = (SummaryStatistics) result.getFirstFieldValue(targetStatField);
      if (ss == null) {
        ss = new SummaryStatistics();
        result.addField(targetStatField, ss);
      }
      for (Number n : values) {
        ss.addValue(n.doubleValue());
      }
      // With toEvent, the event is finished with the result's running statistics.
      if (toEvent) {
        event.addField(targetStatField, ss);
        finishResult(key, event);
      }
    }
    return true;
  }

  @Override
  public void finishResult(String key, Aggregatable result) {
    if (spec.type.equals(F_COUNT)) {
      return;
    }
    SummaryStatistics stat = (SummaryStatistics) result.getFirstFieldValue(targetStatField);
    if (stat == null) {
      return;
    }

    // A type the switch does not match leaves val at 0.
    double val = 0;
    switch (spec.type) {
      case F_MEAN: val = stat.getMean(); break;
      case F_GEO_MEAN: val = stat.getGeometricMean(); break;
      case F_STDDEV: val = stat.getStandardDeviation(); break;
      case F_MAX: val = stat.getMax(); break;
      case F_MIN: val = stat.getMin(); break;
      case F_SUM: val = stat.getSum(); break;
      case F_SUM_OF_LOGS: val = stat.getSumOfLogs(); break;
      case F_SUM_OF_SQUARES: val = stat.getSumsq(); break;
      case F_VARIANCE: val = stat.getVariance(); break;
    }
    // Removing the accumulator before writing means a repeat finish on this result returns early
    // instead of overwriting the value.
    result.removeFields(targetStatField);
    result.addField(targetField, val);
  }
}
