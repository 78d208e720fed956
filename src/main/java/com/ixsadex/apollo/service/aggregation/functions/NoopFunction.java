/*
 * Accepts every event unchanged: processEvent returns true without reading or writing fields, and
 * finishResult leaves the result as it is. Its type name is the same string CovarianceFunction
 * writes into spec.type to disable itself.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;

/** A no-op function that does nothing. */
public class NoopFunction extends AggregatorFunction {

  public static final String F_NOOP = "noop";

  public NoopFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
  }

  @Override
  public boolean processEvent(String key, Aggregatable result, Aggregatable event) {
    return true;
  }

  @Override
  public void finishResult(String key, Aggregatable result) {

  }

}
