/*
 * Creates a CovarianceFunction for specs typed "covariance" or "correlation", so one function
 * class serves both. The annotation and TYPES list the same two names.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

@FunctionName({"covariance", "correlation"})
public class CovarianceBuilder implements AggregatorFunctionBuilder {


  @Override
  public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new CovarianceFunction(spec, context);
  }

  private final static String[] TYPES = {"covariance", "correlation"};

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
