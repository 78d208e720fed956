/*
 * Registers SigmoidFunction under the sigmoid type; buildFunction creates a new instance for each
 * spec.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

@FunctionName("sigmoid")
public class SigmoidBuilder implements AggregatorFunctionBuilder {

	@Override
	public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
		return new SigmoidFunction(spec, context);
	}

	private static final String[] TYPES = { "sigmoid" };

	@Override
	public String[] getFunctionTypes() {
		return TYPES;
	}

}
