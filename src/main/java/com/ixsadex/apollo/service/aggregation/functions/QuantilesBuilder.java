/*
 * Builds a new QuantilesFunction for each spec of type quantiles or histogram, so both names share
 * one function class; the annotation and getFunctionTypes list the same two names.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

@FunctionName({"quantiles", "histogram"})
public class QuantilesBuilder implements AggregatorFunctionBuilder {
  @Override
  public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new QuantilesFunction(spec, context);
  }

  private static final String[] TYPES = new String[] { "quantiles", "histogram" };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
