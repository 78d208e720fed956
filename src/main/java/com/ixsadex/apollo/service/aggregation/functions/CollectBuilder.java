/*
 * Creates a CollectFunction for specs typed "collect" or "ucollect". The FunctionName annotation
 * and the TYPES array returned by getFunctionTypes list the same two names.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

@FunctionName({"collect", "ucollect"})
public class CollectBuilder implements AggregatorFunctionBuilder {


  @Override
  public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new CollectFunction(spec, context);
  }

  private final static String[] TYPES = {"collect", "ucollect"};

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
