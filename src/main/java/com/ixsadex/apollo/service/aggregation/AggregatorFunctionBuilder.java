package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;

/**
 * Implementations of this interface can build AggregatorFunction instances
 * based on a FunctionSpec and an AggregationContext.  An AggregatorFunctionFactory
 * service is configured with an implementation of AggregatorFunctionBuilder for different
 * types of FunctionSpecs.  Implementations of AggregatorFunctionBuilder are specific
 * to a type of aggregation function.  Implementations are
 * registered in the AggregatorFunctionFactory for a set of supported AggregatorFunction
 * types via the getFunctionTypes() method.
 */
public interface AggregatorFunctionBuilder {
  
  /**
   * Each returned type becomes a key in AggregatorFunctionFactory. A type declared by two builders
   * maps to whichever builder is seen last.
   */
  public String[] getFunctionTypes();
  
  /**
   * AggregatorFunctionFactory calls this only after checking that spec, spec.type and context are
   * non-null.
   */
  public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception;

}
