/*
 * Registers ScriptFunction under the script and expr types. buildFunction returns a new function
 * for each spec, and getFunctionTypes reports the two names that the annotation also lists.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionBuilder;

@FunctionName({ ScriptFunction.F_SCRIPT, ScriptFunction.F_EXPR })
public class ScriptBuilder implements AggregatorFunctionBuilder {

	@Override
	public AggregatorFunction buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
		return new ScriptFunction(spec, context);
	}

	private static final String[] TYPES = { ScriptFunction.F_SCRIPT, ScriptFunction.F_EXPR };

	@Override
	public String[] getFunctionTypes() {
		return TYPES;
	}

}
