/*
 * Maps ten simple statistic names to a new SimpleStatsFunction per spec. The names appear in both
 * the FunctionName annotation and the TYPES array returned by getFunctionTypes, so adding a
 * statistic means changing both, plus the switch in SimpleStatsFunction.finishResult.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

/**
 * Builds functions related to basic stats based on {@link org.apache.commons.math3.stat.descriptive.SummaryStatistics
 * SummaryStatistics}
 */
@FunctionName({"count", "mean", "geoMean", "stddev", "max", "min", "sum", "sumOfLogs", "sumOfSquares", "variance"})
public class SimpleStatsBuilder implements AggregatorFunctionBuilder {

  @Override
  public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    // A fresh function is built for each call, so specs never share accumulator settings.
    return new SimpleStatsFunction(spec, context);
  }

  private static final String[] TYPES = {
      "count", "mean", "geoMean", "stddev", "max", "min", "sum", "sumOfLogs", "sumOfSquares", "variance"
  };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
