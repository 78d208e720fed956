/*
 * Registers MomentFunction under its kurtosis and skewness type names and builds a new instance
 * for each spec of either type; the annotation and getFunctionTypes list the same two names.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

@FunctionName({MomentFunction.F_KURTOSIS, MomentFunction.F_SKEWNESS})
public class MomentBuilder implements AggregatorFunctionBuilder {
  @Override
  public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new MomentFunction(spec, context);
  }

  private static final String[] TYPES = new String[] { MomentFunction.F_KURTOSIS, MomentFunction.F_SKEWNESS };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
