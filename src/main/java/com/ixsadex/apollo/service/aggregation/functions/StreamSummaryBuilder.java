/*
 * Routes the topk and cardinality names to a new StreamSummaryFunction per spec; the annotation
 * and TYPES must list the same names.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

/**
 * build topk and cardinality functions based on {@link com.clearspring.analytics.stream.StreamSummary} and
 * {@link com.clearspring.analytics.stream.cardinality.HyperLogLog} respectively
 *
 */
@FunctionName({"topk", "cardinality"})
public class StreamSummaryBuilder implements AggregatorFunctionBuilder {

  @Override
  public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new StreamSummaryFunction(spec, context);
  }

  // Must match the switch cases in StreamSummaryFunction.processEvent and finishResult, which
  // ignore any other type.
  private static final String[] TYPES = {"topk", "cardinality"};

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
