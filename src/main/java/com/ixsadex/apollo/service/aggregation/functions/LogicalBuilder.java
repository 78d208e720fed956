/*
 * Registers LogicalFunction under its four type names, when, unless, delete and copy, and builds a
 * new instance for each spec of those types; the annotation and getFunctionTypes list the same
 * four names.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

@FunctionName({LogicalFunction.F_WHEN, LogicalFunction.F_UNLESS, LogicalFunction.F_DELETE, LogicalFunction.F_COPY})
public class LogicalBuilder implements AggregatorFunctionBuilder {
  @Override
  public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new LogicalFunction(spec, context);
  }

  private static final String[] TYPES = new String[] { LogicalFunction.F_WHEN, LogicalFunction.F_UNLESS, LogicalFunction.F_DELETE, LogicalFunction.F_COPY };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
