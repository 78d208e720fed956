/*
 * Keeps a time-decayed running sum in the target field: each numeric source value, or a default
 * weight when there are none, is scaled by two to the power of minus its age in half-lives and
 * added to the stored sum. Age runs from the event's timestamp to the context's reference time.
 * The sum is rewritten on every event, so no finishing step is needed.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.common.util.DateUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;

/** Apply a time-based decay function to a set of source values. */
public class DecayFunction extends AggregatorFunction {

  public static final String SP_HALF_LIFE = "halfLife";
  public static final String SP_DEFAULT_WEIGHT = "defaultWeight";
  public static final String SP_TIMESTAMP_FIELD = "timestampField";

  /**
   * Thirty days in milliseconds, 2,592,000,000; the halfLife parameter itself is given in seconds.
   */
  public static final long DEFAULT_HALF_LIFE = 30 * 24 * 3600 * 1000L;
  public static final float DEFAULT_EVENT_WEIGHT = 0.1f;

  private static DateUtils dateUtils = new DateUtils(false);

  private String timestampField = "timestamp_tdt";
  private long halfLife = DEFAULT_HALF_LIFE;
  private float defaultWeight = DEFAULT_EVENT_WEIGHT;

  public DecayFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);

    // The parameter is in seconds and is scaled to milliseconds; zero or negative values leave the
    // default in place.
    Number n = getNumericParam(SP_HALF_LIFE, 30 * 24 * 3600L);
    long life = n.longValue();
    if (life > 0) {
      halfLife = life * 1000;
    }
    n = getNumericParam(SP_DEFAULT_WEIGHT);
    if (n != null) {
      defaultWeight = n.floatValue();
    }
    timestampField = getStringParam(SP_TIMESTAMP_FIELD, timestampField);
  }

  @Override
  public boolean processEvent(String key, Aggregatable result, Aggregatable event) {
    List<Number> values = getNumericValues(event, result);
    if (values.isEmpty()) {
      // An event without numeric values still counts, adding the default weight (0.1 unless
      // configured) before decay.
      values = Collections.singletonList(defaultWeight);
    }
    Double Sum = (Double) getFirstFieldValue(event, result, targetField, toEvent);
    // The timestamp lookup passes true rather than fromEvent; a missing or unparseable timestamp
    // leaves the sum unchanged.
    Object o = getFirstFieldValue(event, result, timestampField, true);
    if (o == null) {
      LOG.warn("missing timestamp: " + event + ", skipping event " + event);
      return true;
    }
    // parse date
    long eventTime;
    try {
      eventTime = dateUtils.parse(o).getMillis();
    } catch (ParseException e) {
      LOG.warn("invalid timestamp: " + o + " (" + e.toString() + "), skipping event " + event);
      return true;
    }
    double value = (Sum != null ? Sum.doubleValue() : 0.0);
    for (Number n : values) {
      double w = n.doubleValue();
      if (w == 0.0) {
        continue;
      }
      // With a 30-day half-life, weight 1 from 30 days before the reference adds 0.5 and from 60
      // days adds 0.25, while an event after the reference adds more than its weight.
      double exp = (double)(context.getReferenceTime() - eventTime) / halfLife;
      w *= Math.pow(2d, -exp);
      value += w;
    }
    setField(event, result, targetField, value);
    return true;
  }

  /**
   * Nothing to finish: the decayed sum is already written on every event.
   */
  @Override
  public void finishResult(String key, Aggregatable result) {

  }
}
