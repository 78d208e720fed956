/*
 * Collects numeric source values into a t-digest kept on the result under targetStatField, then
 * turns it into either evenly spaced quantile values or the digest's centroid means and counts.
 * processEvent picks quantiles or histogram by spec.type, and both feed the same digest. When
 * toEvent is set, the event is finished at once from the result's running digest. Otherwise
 * finishResult converts the digest and removes it, so a second finish on the same result finds
 * nothing to do. A digest holding fewer than two values produces no output fields.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.tdunning.math.stats.Centroid;
import com.tdunning.math.stats.TDigest;

import java.util.List;

public class QuantilesFunction extends AggregatorFunction {
	// logic to compute this aggregation function
	public static final String F_QUANTILES = "quantiles";
	public static final String F_HISTOGRAM = "histogram";
	public static final String SP_QUANTILES = "quantiles";
	public static final String SP_QUANTILES_MULTIVAL = "multiValued";
	public static final int DEFAULT_NUM_QUANTILES = 10;

	private double quantileFract = 0.1;
	private boolean quantileMultival = false;
	private int quantileNum = DEFAULT_NUM_QUANTILES;

	public QuantilesFunction(FunctionSpec spec, AggregationContext context) throws Exception {
		super(spec, context);
		Number n = getNumericParam(SP_QUANTILES);
		if (n != null) {
			quantileNum = n.intValue();
			// intValue truncates, so a parameter of 2.9 becomes 2 and passes, while 1.9 becomes 1
			// and is rejected.
			if (quantileNum < 2) {
				throw new Exception("quantiles should be > 1");
			}
		}
		// The loop in quantiles_finish runs i from 0 to quantileNum inclusive, so quantileNum + 1
		// values are written; with quantileNum 4 the fraction is 0.25 and q takes 0, 0.25, 0.5,
		// 0.75 and 1.
		quantileFract = (1.0 / (quantileNum));
		quantileMultival = getBooleanParam(SP_QUANTILES_MULTIVAL, false);
	}

	@Override
	public boolean processEvent(String key, Aggregatable result, Aggregatable event) {
		switch (spec.type) {
		case F_QUANTILES:
			quantiles(key, result, event);
			break;
		case F_HISTOGRAM:
			histogram(key, result, event);
			break;
		}
		return true;
	}

	public void histogram(String key, Aggregatable result, Aggregatable event) {
		quantiles(key, result, event);
		// For the histogram type, quantiles has already placed the digest on the event and skipped
		// quantiles_finish, so histogram_finish converts that digest here.
		if (toEvent) {
			histogram_finish(key, event);
		}
	}

	public void quantiles(String key, Aggregatable result, Aggregatable event) {
		List<Number> values = getNumericValues(event, result);
		if (values.isEmpty()) {
			return;
		}
		TDigest td = (TDigest) result.getFirstFieldValue(targetStatField);
		if (td == null) {
			// The argument is the t-digest compression, which bounds how many centroids the digest
			// keeps.
			td = TDigest.createArrayDigest(100);
			result.addField(targetStatField, td);
		}
		for (Number n : values) {
			td.add(n.doubleValue());
		}
		// With toEvent, the event is finished with the result's running digest.
		if (toEvent) {
			// The event gets the same digest object as the result, and finishing the event removes
			// it only from the event.
			event.addField(targetStatField, td);
		}
		if (F_QUANTILES.equals(spec.type) && toEvent) {
			quantiles_finish(key, event);
		}
	}

	@Override
	public void finishResult(String key, Aggregatable result) {
		switch (spec.type) {
		case F_QUANTILES:
			quantiles_finish(key, result);
			break;
		case F_HISTOGRAM:
			histogram_finish(key, result);
			break;
		}
	}

	public void histogram_finish(String key, Aggregatable result) {
		TDigest td = (TDigest) result.getFirstFieldValue(targetStatField);
		if (td == null) {
			return;
		}
		// The raw digest is removed before the size check, so a digest with fewer than two values
		// disappears without leaving any output.
		result.removeFields(targetStatField);
		if (td.size() < 2) {
			return;
		}
		// merge adjacent centroids with identical means
		Centroid prev = null;
		int count = 0;
		// Only neighbouring centroids with equal means are merged: means 1, 1, 3 with counts 2, 1,
		// 4 give means 1 and 3 with counts 3 and 4.
		for (Centroid c : td.centroids()) {
			if (prev != null) {
				if (prev.mean() == c.mean()) {
					count += c.count();
					continue;
				} else {
					result.addField("means." + targetField, prev.mean());
					result.addField("counts." + targetField, count);
				}
			}
			count = c.count();
			prev = c;
		}
		// Writes the last group, which the loop never reaches because output only happens when the
		// mean changes.
		if (prev != null) {
			result.addField("means." + targetField, prev.mean());
			result.addField("counts." + targetField, count);
		}
	}

	public void quantiles_finish(String key, Aggregatable result) {
		TDigest td = (TDigest) result.getFirstFieldValue(targetStatField);
		if (td == null) {
			return;
		}
		result.removeFields(targetStatField);
		if (td.size() < 2) {
			return;
		}
		for (int i = 0; i <= quantileNum; i++) {
			double q = quantileFract * i;
			double quant = td.quantile(q);
			if (quantileMultival) {
				result.addField(targetField, quant);
			} else {
				// Without multiValued, each quantile gets its own field name, so the median of 10
				// quantiles lands in "5." plus the target field name.
				result.addField(i + "." + targetField, quant);
			}
		}
	}

}
