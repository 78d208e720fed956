/*
 * Creates a CatFunction for specs typed "cat" or "ucat". The annotation and TYPES list the same
 * two names, so a new type must be added to both.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

@FunctionName({"cat", "ucat"})
public class CatBuilder implements AggregatorFunctionBuilder {


  @Override
  public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new CatFunction(spec, context);
  }

  private final static String[] TYPES = {"cat", "ucat"};

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
