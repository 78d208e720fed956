/*
 * Builds a new DecayFunction for each spec it is handed, under the names given in its FunctionName
 * annotation.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

@FunctionName({"decay_sum", "something_else"})
public class DecayBuilder implements AggregatorFunctionBuilder {
  @Override
  public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new DecayFunction(spec, context);
  }

  // Type names this builder reports through getFunctionTypes.
  private static final String[] TYPES = new String[] { "decay_sum" };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }

}
