/*
 * Registers SessionizeFunction under the sessionize type. buildFunction creates a new function for
 * each spec, and getFunctionTypes returns a one-element array with that same name.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

@FunctionName(SessionizeFunction.F_SESSIONIZE)
public class SessionizeBuilder implements AggregatorFunctionBuilder {

	@Override
	public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
		return new SessionizeFunction(spec, context);
	}

	private static final String[] TYPES = { SessionizeFunction.F_SESSIONIZE };

	@Override
	public String[] getFunctionTypes() {
		return TYPES;
	}

}
