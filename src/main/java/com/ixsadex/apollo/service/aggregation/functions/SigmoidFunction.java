/*
 * Sums numeric source values into a running double in the target field and maps values through
 * intercept + weight * tanh(slope * x). With final set, which is the default, raw sums accumulate
 * and the curve is applied once in finishResult. Without it, each event's sum is mapped before it
 * is added, and finishResult leaves the total as it is.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;

public class SigmoidFunction extends AggregatorFunction {
	// logic to compute this aggregation function
	public static final String SP_SIG_WEIGHT = "weight";
	public static final String SP_SIG_INTERCEPT = "intercept";
	public static final String SP_SIG_SLOPE = "slope";
	public static final String SP_SIG_FINAL = "final";

	private boolean sigmoidFinal = true;
	private double sigmoidIntercept = 0.0;
	private double sigmoidSlope = 1.0;
	private double sigmoidW = 1.0;

	public SigmoidFunction(FunctionSpec spec, AggregationContext context) {
		super(spec, context);
		Number n = getNumericParam(SP_SIG_WEIGHT);
		if (n != null) {
			sigmoidW = n.doubleValue();
		}
		n = getNumericParam(SP_SIG_INTERCEPT);
		if (n != null) {
			sigmoidIntercept = n.doubleValue();
		}
		n = getNumericParam(SP_SIG_SLOPE);
		if (n != null) {
			sigmoidSlope = n.doubleValue();
		}
		sigmoidFinal = getBooleanParam(SP_SIG_FINAL, true);
	}

	@Override
	public boolean processEvent(String key, Aggregatable result, Aggregatable event) {
		List<Number> values = getNumericValues(event, result);
		if (values.isEmpty()) {
			return true;
		}
		// The cast needs the target field to hold a Double or be absent; a missing value starts
		// the total at zero.
		Double resValue = (Double) getFirstFieldValue(event, result, targetField, toEvent);
		if (resValue == null) {
			resValue = new Double(0.0);
		}
		double res = resValue.doubleValue();
		double val = 0.0;
		for (Number n : values) {
			val += n.doubleValue();
		}
		if (sigmoidFinal) {
			res += val;
		} else {
			// With the defaults of intercept 0, weight 1 and slope 1, each event adds a value
			// strictly between -1 and 1, for example tanh(2) ≈ 0.964 for a sum of 2.
			val = sigmoid(sigmoidIntercept, sigmoidW, sigmoidSlope, val);
			res += val;
		}
		setField(event, result, targetField, res);
		if (toEvent) {
			// In toEvent mode with final set, the event's total is mapped straight away rather
			// than at result finish.
			finishResult(key, event);
		}
		return true;
	}

	private double sigmoid(double intercept, double weight, double slope, double val) {
		return intercept + (weight * Math.tanh(slope * val));
	}

	@Override
	public void finishResult(String key, Aggregatable result) {
		Double v = (Double) result.getFirstFieldValue(targetField);
		if (v == null) {
			return;
		}
		if (sigmoidFinal) {
			// With the default parameters, an accumulated sum of 0.5 becomes tanh(0.5) ≈ 0.462 and
			// replaces the raw sum in the target field.
			v = sigmoid(sigmoidIntercept, sigmoidW, sigmoidSlope, v);
			result.setField(targetField, v);
		}
	}

}
