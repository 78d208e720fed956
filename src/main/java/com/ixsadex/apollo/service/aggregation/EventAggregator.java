/*
 * Groups events into one result per tuple key stored in an AggregationContext, runs the configured
 * aggregate functions and optional scripts on each result, and hands finished results to the
 * context's collector. init must run before processEvent: it registers this object as a listener
 * on the context, builds the functions from the aggregation type's specs, compiles the start,
 * aggregate and finish scripts, and runs the init script against one shared ScriptContext.
 * processEvent finds or creates the result, updates count_i, runs each function and then the
 * aggregate script. finishResults, or onRemoval from the context, stamps metadata and runs
 * function and script finishers once, guarded by the __finished__ field. emitResult strips that
 * marker before emitting.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationCollector;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventAggregator implements AggregationContext.AggregationContextListener {

  private static final Logger LOG = LoggerFactory.getLogger(EventAggregator.class);

  /**
   * Filled by init from the specs. A function that throws is not removed; its type is rewritten to
   * "noop", and every loop in this class skips noop functions.
   */
  public List<AggregatorFunction> functions = new ArrayList<>();

  /**
   * The init script stays as source text and runs once in init. Each compiled script is null when
   * its parameter is absent or fails to compile, and is set to null after its first
   * ScriptException, so it stops running.
   */
  public String initScript = null;
  public CompiledScript startScript = null;
  public CompiledScript aggregateScript = null;
  public CompiledScript finishScript = null;
  /**
   * One ENGINE_SCOPE shared by every script. Attributes such as key and result stay bound between
   * calls unless a method removes them.
   */
  public ScriptContext scriptContext;
  public AggregationContext context;

  private boolean initialized = false;
  private String aggregationName;

  /**
   * Marker field that lets finishResult run only once per result, even if the result is reached
   * through both finishResults and onRemoval. emitResult removes it before emitting.
   */
  public static final String FINISHED = "__finished__";

  /**
   * Sets up the context, functions and scripts. processEvent throws until this has completed.
   * Failures in specs or scripts are logged and leave that piece out, and initialization still
   * finishes.
   */
  public void init(String aggregatorName, AggregationContext context, AggregatorFunctionFactory factory) {
    this.context = context;
    functions.clear();
    context.clearCounters();
    context.addListener(this);
    AggregationType aggregationType = context.getAggregationType();
    // spec may have more functions than can be created by the function factory
    for (FunctionSpec spec : aggregationType.aggregates) {
      try {
        // A spec the factory rejects is logged and skipped, so one bad spec does not stop the
        // other functions.
        AggregatorFunction function = factory.buildFunction(spec, context);
        functions.add(function);
      } catch (Exception e) {
        LOG.warn("Invalid aggregate function specification, ignoring: " + spec, e);
      }
    }
    aggregationName = AggregationType.getAggregationName(aggregatorName, aggregationType);

    // init scripting
    initScript = aggregationType.getParameter("initScript");

    String startScriptString = aggregationType.getParameter("startScript");
    if (startScriptString != null) {
      ScriptEngine engine = ScriptEngineFactory.get();
      try {
        // Each script gets a fresh engine from ScriptEngineFactory. If the engine is not
        // Compilable, the ClassCastException is caught as well and that script is disabled.
        startScript = ((Compilable) engine).compile(startScriptString);
      } catch (Exception e1) {
        LOG.warn("Error compiling startScript, disabling", e1);
        startScript = null;
      }
    }

    String aggregateScriptString = aggregationType.getParameter("aggregateScript");
    if (aggregateScriptString != null) {
      ScriptEngine engine = ScriptEngineFactory.get();
      try {
        aggregateScript = ((Compilable) engine).compile(aggregateScriptString);
      } catch (Exception e1) {
        LOG.warn("Error compiling aggregateScript, disabling", e1);
        aggregateScript = null;
      }
    }

    String finishScriptString = aggregationType.getParameter("finishScript");
    if (finishScriptString != null) {
      ScriptEngine engine = ScriptEngineFactory.get();
      try {
        finishScript = ((Compilable) engine).compile(finishScriptString);
      } catch (Exception e1) {
        LOG.warn("Error compiling finishScript, disabling", e1);
        finishScript = null;
      }
    }
    // Bindings every script can read: the logger, the context itself as _context, this aggregator
    // as $, the aggregation type, and its parameters as initArgs.
    scriptContext = new SimpleScriptContext();
    scriptContext.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("_context", scriptContext, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("$", this, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("aggregationType", aggregationType, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("initArgs", aggregationType.getParamMap(), ScriptContext.ENGINE_SCOPE);

    // Evaluated uncompiled after the bindings exist, so the init script can use $ and initArgs. A
    // failure only clears initScript.
    if (initScript != null) {
      try {
        ScriptEngine engine = ScriptEngineFactory.get();
        engine.eval(initScript, scriptContext);
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted init.", e);
        initScript = null;
      }
    }
    initialized = true;
  }

  /**
   * These attribute helpers do nothing, or return null, before init, because scriptContext is
   * created there.
   */
  public void setScriptAttribute(String name, Object value) {
    if (scriptContext != null) {
      scriptContext.setAttribute(name, value, ScriptContext.ENGINE_SCOPE);
    }
  }

  public Object getScriptAttribute(String name) {
    if (scriptContext != null) {
      return scriptContext.getAttribute(name, ScriptContext.ENGINE_SCOPE);
    }
    return null;
  }

  public void removeScriptAttribute(String name) {
    if (scriptContext != null) {
      scriptContext.removeAttribute(name, ScriptContext.ENGINE_SCOPE);
    }
  }

  /**
   * The count is worked out before the functions run and stored after them. Example: stored
   * count_i 3 and event count_i "2.7" give Double 2.7, intValue 2, so 5. An unparsable or missing
   * event count adds 1. The count is stored even when a function drops the event.
   */
  public void processEvent(Map<String, Object> tuple, Aggregatable event) {
    if (!initialized) {
      throw new RuntimeException("Application error - aggregator not initialized.");
    }
    String key = AggregationContext.createTupleKey(tuple);

    Aggregatable result = context.getResult(key);
    if (result == null) {
      result = initializeResult(key, tuple);
    }
    // A result without count_i, for example one placed in the context by other code, starts from
    // 0.
    Number existingCount = (Number) result.getFirstFieldValue("count_i");
    int count = existingCount != null ? existingCount.intValue() : 0;
    Object eventCountValue = event.getFirstFieldValue("count_i");
    if (eventCountValue != null) {
      try {
        count += Double.valueOf(String.valueOf(eventCountValue)).intValue();
      } catch (Exception e) {
        LOG.info("Invalid event count, assuming 1", e);
        count++;
      }
    } else {
      count++;
    }
    // The first function that returns false skips the remaining functions and the aggregate script
    // for this event.
    boolean dropEvent = false;
    for (AggregatorFunction function : functions) {
      if (function.getFunctionType().type.equals("noop")) {
        continue;
      }
      try {
        if (!function.processEvent(key, result, event)) {
          dropEvent = true;
          break;
        }
      } catch (Exception e) {
        // A throwing function is disabled by rewriting its type to noop, and the loop moves on to
        // the next function.
        LOG.warn("Function caused exception, disabling: " + function.toString(), e);
        function.getFunctionType().type = "noop";
      }
    }
    if (!dropEvent) {
      aggregateEvent(key, tuple, result, event);
    }
    result.setField("count_i", new Integer(count));
  }

  /**
   * Binds event, key and result for the aggregate script. Only event is removed afterwards, so key
   * and result stay visible to later scripts. Subclasses may override this hook.
   */
  protected void aggregateEvent(String key, Map<String, Object> tuple, Aggregatable result, Aggregatable event) {
    if (aggregateScript != null) {
      scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
      try {
        scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
        aggregateScript.eval(scriptContext);
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted aggregateEvent - disabling", e);
        aggregateScript = null;
      } finally {
        scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
      }
    }
  }

  /**
   * Builds an empty result from the collector's newInstance, copies the tuple fields into it and
   * sets count_i to 0. It is stored in the context before the functions and the start script run,
   * so they see it under this key.
   */
  public Aggregatable initializeResult(String key, Map<String, Object> tuple) {
    Aggregatable aggregatable = context.getCollector().newInstance();
    for (Map.Entry<String, Object> entry : tuple.entrySet()) {
      aggregatable.addField(entry.getKey(), entry.getValue());
    }
    aggregatable.setField("count_i", new Integer(0));
    context.setResult(key, aggregatable);
    for (AggregatorFunction function : functions) {
      if (function.getFunctionType().type.equals("noop")) {
        continue;
      }
      try {
        function.initializeResult(key, tuple, aggregatable);
      } catch (Exception e) {
        LOG.warn("Function caused exception in startAggregation, disabling " + function.toString(), e);
        function.getFunctionType().type = "noop";
      }
    }
    if (startScript != null) {
      // The start script sees currentTuple. Event and result are removed so it does not read
      // bindings left over from an earlier event.
      scriptContext.setAttribute("currentTuple", tuple, ScriptContext.ENGINE_SCOPE);
      scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
      scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
      try {
        startScript.eval(scriptContext);
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted startAggregation - disabling", e);
        startScript = null;
      }
    }
    // Re-reads the result from the context rather than returning the local object, so a function
    // or script that stored a replacement is honoured.
    return context.getResult(key);
  }

  /**
   * Returns an immutable empty map when there is nothing to finish. Otherwise it finishes a
   * snapshot copy of the results, takes a second snapshot, clears the context and returns that
   * second copy.
   */
  public Map<String, Aggregatable> finishResults() {
    if (!context.hasResults()) {
      return Collections.emptyMap();
    }
    Map<String, Aggregatable> results = new HashMap<>(context.getResults());
    for (Map.Entry<String, Aggregatable> entry : results.entrySet()) {
      finishResult(entry.getKey(), entry.getValue());
    }
    Map<String, Aggregatable> finishedResults = new HashMap<>(context.getResults());
    context.discardAllResults();
    return finishedResults;
  }

  /**
   * Already-finished results return at once. Otherwise it stamps the aggregation time, the flag
   * "aggr", the event type, the job id, the aggregation name and the type id. A random UUID id is
   * assigned only when none exists, and then the function finishers and the finish script run.
   */
  public void finishResult(String key, Aggregatable result) {
    if (result.getFirstFieldValue(FINISHED) != null) {
      return;
    }
    result.setField("timestamp_tdt", new Date(context.getAggregationTime()));
    result.setField("flag_s", "aggr");
    result.setField("type_s", context.getEventType());
    result.setField("aggr_job_id_s", context.getAggregationJobId());
    result.setField("aggr_type_s", aggregationName);
    result.setField("aggr_id_s", context.getAggregationType().id);
    if (result.getFirstFieldValue("id") == null) {
      result.setField("id", UUID.randomUUID().toString());
    }
    for (AggregatorFunction function : functions) {
      if (function.getFunctionType().type.equals("noop")) {
        continue;
      }
      try {
        function.finishResult(key, result);
      } catch (Exception e) {
        LOG.warn("Function caused exception in finishAggregation, disabling " + function.toString(), e);
        function.getFunctionType().type = "noop";
      }
    }
    if (finishScript != null) {
      scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
      try {
        finishScript.eval(scriptContext);
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted finishAggregation - disabling", e);
        finishScript = null;
      } finally {
        // Key and result are unbound after the finish script, so the next script call does not see
        // this result.
        scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
        scriptContext.removeAttribute("key", ScriptContext.ENGINE_SCOPE);
      }
    }
    result.setField(FINISHED, true);
  }

  /**
   * A null result, or a missing collector, drops the result, the latter with a warning. Emit
   * exceptions are logged and swallowed, so finish() carries on with the other results.
   */
  public void emitResult(String key, Aggregatable result) {
    if (result == null) {
      return;
    }
    if (context.getCollector() == null) {
      LOG.warn("No AggregationCollector - discarding message=" + result);
      return;
    }
    result.removeFields(FINISHED);
    try {
      context.getCollector().emit(key, result);
    } catch (Exception e) {
      LOG.warn("Exception emitting message=" + result, e);
    }
  }

  public Aggregatable discardResult(String key) {
    return context.discardResult(key);
  }

  public Aggregatable getResult(String key) {
    return context.getResult(key);
  }

  public Map<String, Aggregatable> getResults() {
    return context.getResults();
  }

  public void discardAllResults() {
    context.discardAllResults();
  }

  public AggregationContext getContext() {
    return context;
  }

  public AggregationCollector getCollector() {
    return context.getCollector();
  }

  /**
   * Must be called to force the Aggregator to emit all accumulated results.
   */
  public void finish() throws Exception {
    // Finishes and emits every stored result, then calls the collector's finish once, even when
    // there were no results.
    Map<String, Aggregatable> results = finishResults();
    for (Map.Entry<String, Aggregatable> entry : results.entrySet()) {
      Aggregatable res = entry.getValue();
      emitResult(entry.getKey(), res);
    }
    if (context.getCollector() != null) {
      context.getCollector().finish();
    }
  }

  @Override
  public void onRemoval(String key, Aggregatable aggregatable) {
    if (context.getCollector() == null) {
      LOG.warn("No AggregationCollector - discarding message=" + aggregatable);
      return;
    }
    finishResult(key, aggregatable);
    emitResult(key, aggregatable);
  }
}
