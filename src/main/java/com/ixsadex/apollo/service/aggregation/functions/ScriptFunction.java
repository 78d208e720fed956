package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.util.HashMap;
import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

/**
 * Runs JSR-223 scripts. For "script", startScript runs per new result, aggregateScript per event
 * and finishScript at finish. "expr" evaluates one expression per event and writes a non-null
 * result to targetField. All scripts share one ScriptContext, so attributes one script sets stay
 * visible to the others.
 */
public class ScriptFunction extends AggregatorFunction {

	public static final String F_SCRIPT = "script";
	public static final String F_EXPR = "expr";

	public static final String SP_ASSOCIATIVE = "associative";

	private CompiledScript exprScript;
	private CompiledScript aggregateScript;
	private CompiledScript finishScript;

	protected CompiledScript startScript;

	// global state for compiled ops
	protected ScriptContext scriptContext;
	private Map<String, String> safeVarNames = new HashMap<>();

	public ScriptFunction(FunctionSpec spec, AggregationContext context) {
		super(spec, context);
		// Defaults to non-associative because scripts may depend on event order. The "associative"
		// param can override this.
		associative = false;
		// compile all supplied scripts
		// startScript, aggregateScript, finishScript, exprScript
		String startScriptString = getStringParam("startScript");
		// Each script compiles on its own, and a failure leaves only that script null. The catch
		// also covers a ClassCastException from an engine that is not Compilable.
		if (startScriptString != null && !startScriptString.trim().isEmpty()) {
			ScriptEngine engine = ScriptEngineFactory.get();
			try {
				startScript = ((Compilable) engine).compile(startScriptString);
			} catch (Exception e) {
				LOG.warn("Error compiling startScript, disabling", e);
				startScript = null;
			}
		}
		String aggregateScriptString = getStringParam("aggregateScript");
		if (aggregateScriptString != null && !aggregateScriptString.trim().isEmpty()) {
			ScriptEngine engine = ScriptEngineFactory.get();
			try {
				aggregateScript = ((Compilable) engine).compile(aggregateScriptString);
			} catch (Exception e) {
				LOG.warn("Error compiling aggregateScript, disabling", e);
				aggregateScript = null;
			}
		}
		String finishScriptString = getStringParam("finishScript");
		if (finishScriptString != null && !finishScriptString.trim().isEmpty()) {
			ScriptEngine engine = ScriptEngineFactory.get();
			try {
				finishScript = ((Compilable) engine).compile(finishScriptString);
			} catch (Exception e) {
				LOG.warn("Error compiling finishScript, disabling", e);
				finishScript = null;
			}
		}
		// A "script" function with none of the three scripts usable is disabled.
		if (spec.type.equals(F_SCRIPT) && startScript == null && aggregateScript == null && finishScript == null) {
			LOG.warn("Empty scripts, function set to noop: " + spec);
			spec.type = "noop";
			scriptContext = null;
		}
		// The expression is read from the param named "expr", the same name as the type.
		String exprScriptString = getStringParam(F_EXPR);
		if (spec.type.equals(F_EXPR)) {
			if (exprScriptString != null && !exprScriptString.trim().isEmpty()) {
				ScriptEngine engine = ScriptEngineFactory.get();
				try {
					exprScript = ((Compilable) engine).compile(exprScriptString);
					// create mapping of allowed variable names
					for (String var : spec.sourceFields) {
						safeVarNames.put(var, safeVarName(var));
					}
				} catch (Exception e) {
					LOG.warn("Error compiling exprScript, disabling", e);
					exprScript = null;
				}
			} else {
				LOG.warn("Empty script, function set to noop: " + spec);
				spec.type = "noop";
				scriptContext = null;
			}
		}
		// Overrides the false default only when the param is present.
		Boolean associativeValue = getBooleanParam(SP_ASSOCIATIVE);
		if (associativeValue != null) {
			associative = associativeValue;
		}
		scriptContext = new SimpleScriptContext();
		scriptContext.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
		scriptContext.setAttribute("_context", scriptContext, ScriptContext.ENGINE_SCOPE);
		// "$" exposes this object, so scripts can call emit, getResult, setAttribute and the other
		// public helpers.
		scriptContext.setAttribute("$", this, ScriptContext.ENGINE_SCOPE);
	}

	// helper methods available to scripts

	/**
	 * Emit a Message as a triggered event.
	 * 
	 * @param key
	 *            key of the result, if the Message is a tuple and doesn't
	 *            already have defined fields that identify the result
	 * @param message
	 *            message to emit
	 * @throws Exception
	 */
	public void emit(String key, Aggregatable message) throws Exception {
		context.getCollector().emit(key, message);
	}

	/**
	 * Discard a result.
	 * 
	 * @param key
	 *            key of the result to discard
	 */
	public void discardResult(String key) {
		context.discardResult(key);
	}

	/**
	 * Get an existing result.
	 * 
	 * @param key
	 *            key of the result
	 * @return existing result, or null
	 */
	public Aggregatable getResult(String key) {
		return context.getResult(key);
	}

	/**
	 * Get all results managed by this AggregationContext its scope is by the AggregationContext
	 * 
	 * @return all current results
	 */
	public Map<String, Aggregatable> getResults() {
		return context.getResults();
	}

	/**
	 * Discard all results.
	 */
	public void discardAllResults() {
		context.discardAllResults();
	}

	/**
	 * Initialize a result and run the start script, if any.
	 * 
	 * @param key
	 *            key of the result
	 * @param currentTuple
	 *            current tuple, from which to initialize the result
	 * @param result
	 *            current result to be initialized
	 */
	@Override
	public void initializeResult(String key, Map<String, Object> currentTuple, Aggregatable result) {
		super.initializeResult(key, currentTuple, result);
		if (startScript == null) {
			return;
		}
		scriptContext.setAttribute("currentTuple", currentTuple, ScriptContext.ENGINE_SCOPE);
		// Binds the new result and its key and clears the event of the previous call, so the start
		// script cannot see another key's data. currentTuple and key stay bound afterwards.
		scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
		scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
		scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
		try {
			startScript.eval(scriptContext);
		} catch (ScriptException e) {
			LOG.warn("Error executing startScript - disabling", e);
			// A single runtime error disables the script for all later results, not just this one.
			// expr, script and script_finish follow the same rule.
			startScript = null;
		} finally {
			scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
		}
	}

	@Override
	public boolean processEvent(String key, Aggregatable result, Aggregatable event) {
		switch (spec.type) {
		case F_SCRIPT:
			script(key, result, event);
			break;
		case F_EXPR:
			expr(key, result, event);
			break;
		}
		return true;
	}

	public void expr(String key, Aggregatable result, Aggregatable event) {
		if (exprScript == null) {
			return;
		}
		// populate script attributes
		scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
		scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
		scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
		// "value" is the current target value, read from the event or the result according to
		// toEvent. Source fields are read according to fromEvent.
		Object v = getFirstFieldValue(event, result, targetField, toEvent);
		scriptContext.setAttribute("value", v, ScriptContext.ENGINE_SCOPE);
		scriptContext.setAttribute("eventType", getFirstFieldValue(event, result, "type_s", true),
				ScriptContext.ENGINE_SCOPE);
		for (String s : sourceFields) {
			v = getFirstFieldValue(event, result, s, fromEvent);
			scriptContext.setAttribute(safeVarNames.get(s), v, ScriptContext.ENGINE_SCOPE);
		}
		// evaluate it
		try {
			Object o = exprScript.eval(scriptContext);
			// A null result leaves targetField unchanged.
			if (o != null) {
				setField(event, result, targetField, o);
			}
		} catch (ScriptException e) {
			LOG.warn("Error executing scripted expression - disabling", e);
			exprScript = null;
			return;
		} finally {
			// Per-event bindings are cleared, but "key", "value" and the source-field names stay
			// bound until they are overwritten.
			scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
			scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
			scriptContext.removeAttribute("eventType", ScriptContext.ENGINE_SCOPE);
		}
	}

	public void script(String key, Aggregatable result, Aggregatable event) {
		if (aggregateScript == null) {
			return;
		}
		scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
		scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
		scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
		scriptContext.setAttribute("eventType", getFirstFieldValue(event, result, "type_s", true),
				ScriptContext.ENGINE_SCOPE);
		scriptContext.setAttribute("timestamp", getFirstFieldValue(event, result, "timestamp_tdt", true),
				ScriptContext.ENGINE_SCOPE);
		try {
			aggregateScript.eval(scriptContext);
		} catch (ScriptException e) {
			LOG.warn("Error executing scripted aggregateEvent - disabling", e);
			aggregateScript = null;
		} finally {
			scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
			scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
			scriptContext.removeAttribute("eventType", ScriptContext.ENGINE_SCOPE);
			scriptContext.removeAttribute("timestamp", ScriptContext.ENGINE_SCOPE);
		}
		// When writing to events, the finish script runs on each event right after aggregation
		// instead of once per result.
		if (toEvent) {
			script_finish(key, event);
		}
	}

	@Override
	public void finishResult(String key, Aggregatable result) {
		// "expr" has no finish step because it writes targetField during processEvent.
		if (F_SCRIPT.equals(spec.type)) {
			script_finish(key, result);
		}
	}

	public void script_finish(String key, Aggregatable result) {
		if (finishScript == null) {
			return;
		}
		scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
		scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
		try {
			finishScript.eval(scriptContext);
		} catch (ScriptException e) {
			LOG.warn("Error executing scripted finishAggregation - disabling", e);
			finishScript = null;
		} finally {
			// "key" stays bound after the finish script runs.
			scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
		}
	}

	/**
	 * Set a value of an attribute that is persistent throughout the script life
	 * cycle.
	 * 
	 * @param name
	 *            attribute name, must be unique
	 * @param value
	 *            value
	 */
	public void setAttribute(String name, Object value) {
		// These helpers tolerate a null scriptContext by doing nothing or returning null.
		if (scriptContext != null) {
			scriptContext.setAttribute(name, value, ScriptContext.ENGINE_SCOPE);
		}
	}

	/**
	 * Get a value of a persistent attribute
	 * 
	 * @param name
	 *            attribute name
	 * @return existing value from the current scope
	 */
	public Object getAttribute(String name) {
		if (scriptContext != null) {
			return scriptContext.getAttribute(name, ScriptContext.ENGINE_SCOPE);
		} else {
			return null;
		}
	}

	/**
	 * Remove an existing attribute.
	 * 
	 * @param name
	 *            attribute name
	 */
	public void removeAttribute(String name) {
		if (scriptContext != null) {
			scriptContext.removeAttribute(name, ScriptContext.ENGINE_SCOPE);
		}
	}

}
