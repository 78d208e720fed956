/*
 * Registers NoopFunction under the type name noop and builds a new instance for each spec it is
 * handed.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

@FunctionName(NoopFunction.F_NOOP)
public class NoopBuilder implements AggregatorFunctionBuilder {
  @Override
  public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new NoopFunction(spec, context);
  }

  private static final String[] TYPES = new String[] { NoopFunction.F_NOOP };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
