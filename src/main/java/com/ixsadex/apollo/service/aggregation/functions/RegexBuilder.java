/*
 * Registers RegexFunction under the replace and split types. buildFunction creates a new function
 * instance for each spec, and getFunctionTypes returns the same two names that the annotation
 * lists.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

@FunctionName({ RegexFunction.F_REPLACE, RegexFunction.F_SPLIT })
public class RegexBuilder implements AggregatorFunctionBuilder {

	@Override
	public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
		return new RegexFunction(spec, context);
	}

	private static final String[] TYPES = { RegexFunction.F_REPLACE, RegexFunction.F_SPLIT };

	@Override
	public String[] getFunctionTypes() {
		return TYPES;
	}

}
