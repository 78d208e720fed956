/*
 * Applies one compiled regular expression to each string value of the source fields. It either
 * splits the value into pieces or replaces the matches, and adds every output string to the target
 * field. The constructor turns the spec into a noop when the regex is missing or invalid, or when
 * replace has no replacement string. processEvent then matches neither case and does nothing.
 * finishResult is empty because all output is written while events are processed.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexFunction extends AggregatorFunction {
	// logic to compute this aggregation function
	public static final String F_REPLACE = "replace";
	public static final String F_SPLIT = "split";

	private String regex = null;
	private Pattern regexPattern = null;
	private String replace = null;
	private boolean splitLowercase = false;

	public static final String SP_REGEX = "regex";
	public static final String SP_SPLIT_LOWER = "lower";
	public static final String SP_REPLACE = "replace";

	public RegexFunction(FunctionSpec spec, AggregationContext context) {
		super(spec, context);
		regex = getStringParam(SP_REGEX);
		if (regex == null || regex.length() == 0) {
			LOG.warn("Empty regex in " + spec + ", disabling");
			spec.type = "noop";
		} else {
			try {
				regexPattern = Pattern.compile(regex);
			} catch (PatternSyntaxException pe) {
				LOG.warn("Invalid regex in " + spec + ", disabling");
				spec.type = "noop";
			}
		}
		splitLowercase = getBooleanParam(SP_SPLIT_LOWER, false);
		replace = getStringParam(SP_REPLACE);
		// Only a null replacement disables the function; an empty string is accepted and deletes
		// every match.
		if (F_REPLACE.equals(spec.type) && replace == null) {
			LOG.warn("Missing replace pattern in " + spec + ", disabling");
			spec.type = "noop";
		}
	}

	@Override
	public boolean processEvent(String key, Aggregatable result, Aggregatable event) {
		switch (spec.type) {
		case F_REPLACE:
			replace(key, result, event);
			break;
		case F_SPLIT:
			split(key, result, event);
			break;
		}
		return true;
	}

	public void split(String key, Aggregatable result, Aggregatable event) {
		List<String> values = getStringValues(event, result);
		if (values.isEmpty()) {
			return;
		}
		for (String s : values) {
			// Pattern.split drops trailing empty strings, so "a,b,," split on "," yields only "a"
			// and "b".
			String split[] = regexPattern.split(s);
			for (String sp : split) {
				if (splitLowercase) {
					// A fixed locale keeps the lowercasing the same whatever the JVM's default
					// locale is.
					sp = sp.toLowerCase(Locale.US);
				}
				addField(event, result, targetField, sp);
			}
		}
	}

	public void replace(String key, Aggregatable result, Aggregatable event) {
		List<String> values = getStringValues(event, result);
		if (values.isEmpty()) {
			return;
		}
		for (String s : values) {
			// replaceAll treats $ and backslash in the replacement as group references and
			// escapes, so regex "(\w+)@.*" with replace "$1" keeps only the text before the at
			// sign.
			String replaced = regexPattern.matcher(s).replaceAll(replace);
			addField(event, result, targetField, replaced);
		}
	}

	@Override
	public void finishResult(String key, Aggregatable result) {

	}

}
