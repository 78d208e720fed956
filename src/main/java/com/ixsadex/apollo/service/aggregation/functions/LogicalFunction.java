package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

/** Conditional expressions or field operations. */
public class LogicalFunction extends AggregatorFunction {

  public static final String F_WHEN   = "when";
  public static final String F_UNLESS = "unless";
  public static final String F_DELETE = "delete";
  public static final String F_COPY   = "copy";

  private CompiledScript unlessScript = null;
  private CompiledScript whenScript = null;
  private ScriptContext scriptContext;
  private Map<String, String> safeVarNames = new HashMap<>();

  public LogicalFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
    associative = false;
    String exprScriptString = getStringParam("expr");

    // Compile and save script, if any.
    CompiledScript script = null;
    // Without a non-blank expr, when and unless fall back to checking whether any values are
    // present.
    if ((exprScriptString != null) && (! exprScriptString.trim().isEmpty())) {
      ScriptEngine engine = ScriptEngineFactory.get();

      try {
        script = ((Compilable) engine).compile(exprScriptString);
        for (String var :  spec.sourceFields) {
          safeVarNames.put(var, safeVarName(var));
        }
      } catch (Exception e) {
        // After a compile failure the type becomes "noop", so processEvent returns true for every
        // event.
        LOG.warn("Error compiling " + spec.type + " script, disabling", e);
        script = null;
        spec.type = "noop";
      } // end try-catch

      // A script is kept only for when and unless. For copy and delete the expression is compiled
      // but not used.
      if (script != null) {
        if (spec.type.equals(F_WHEN)) {
          whenScript = script;
        } else if (spec.type.equals(F_UNLESS)) {
          unlessScript = script;
        }
      }

    } // end if

    // The script context exists only when a script was kept, and only the script branches use it.
    if ((unlessScript != null) || (whenScript != null)) {
      // Prepare script bindings.
      scriptContext = new SimpleScriptContext();
      scriptContext.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
      // Scripts can reach this context as _context and this function as $.
      scriptContext.setAttribute("_context", scriptContext, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("$", this, ScriptContext.ENGINE_SCOPE);

    } // end if

  } // end constructor

  @Override
  public boolean processEvent(String key, Aggregatable result, Aggregatable event) {
    // Only when and unless can filter an event out. Copy and delete always let it pass.
    switch (spec.type) {
      case F_WHEN:
        return when(key, result, event);
      case F_UNLESS:
        return unless(key, result, event);
      case F_COPY:
        copy(key, result, event);
        break;
      case F_DELETE:
        delete(key, result, event);
        break;
    }
    return true;
  }

  /** This method copies source fields to target field(s). If target fields
   * exist and are multivalued they are extended with new values.
   * @param key event key (currently ignored)
   * @param result intermediate result
   * @param event new incoming event
   */
  public void copy(String key, Aggregatable result, Aggregatable event) {
    List<Object> values = new ArrayList<>();
    // loop over source fields, allow multivalued source fields
    for (String fld : sourceFields) {
      values.clear();
      // The list is reused, so it is cleared before each field's values are gathered.
      getFieldValues(event, result, fld, values, fromEvent);
      for (Object v : values) {
        // Values are added under the source field's own name, toward the side chosen by toEvent.
        addField(event, result, fld, v, toEvent);
      }
    }
  }

  /** This method acts as an early filtering stage, and should only evaluate
   * event and intermediate result without modifying them.
   * @return true if the event matches the expression.
   */
  public boolean when(String key, Aggregatable result, Aggregatable event) {
    if (whenScript != null) {
      // Bindings are set for each event. Event, result and eventType are removed in finally; value
      // and the source variables stay until the next call overwrites them.
      scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
      Object v = getFirstFieldValue(event, result, targetField, toEvent);
      scriptContext.setAttribute("value", v, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("eventType", getFirstFieldValue(event, result, "type_s", true), ScriptContext.ENGINE_SCOPE);
      // expose source fields from event or result
      for (String s : sourceFields)  {
        v = getFirstFieldValue(event, result, s, fromEvent);
        scriptContext.setAttribute(safeVarNames.get(s), v, ScriptContext.ENGINE_SCOPE);
      } // end for

      try {
        Object o = whenScript.eval(scriptContext);
        // Only a result whose text is "true", in any case, matches. Null or any other value does
        // not match.
        return Boolean.parseBoolean(String.valueOf(o)) ? true : false;
      } catch (ScriptException e) {
        // After one evaluation error the script is dropped for all later events. This event then
        // falls through to the presence check.
        LOG.warn("Error executing scripted expression - disabling", e);
        whenScript = null;
      } finally {
        scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
        scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
        scriptContext.removeAttribute("eventType", ScriptContext.ENGINE_SCOPE);
      }
    }
    // no script: match only if any values are present in event or result
    if (getValues(event, result, true).isEmpty() && getValues(event, result, false).isEmpty()) {
      return false;
    }
    return true;
  }

  /** This method acts as an early filtering stage, and should only evaluate
   * event and intermediate result without modifying them.
   * @return true if the event does not match the expression.
   */
  public boolean unless(String key, Aggregatable result, Aggregatable event) {
    if (unlessScript != null) {
      scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
      Object v = getFirstFieldValue(event, result, targetField, toEvent);
      scriptContext.setAttribute("value", v, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("eventType", getFirstFieldValue(event, result, "type_s", true), ScriptContext.ENGINE_SCOPE);
      // expose source fields from event or result
      for (String s : sourceFields)  {
        v = getFirstFieldValue(event, result, s, fromEvent);
        scriptContext.setAttribute(safeVarNames.get(s), v, ScriptContext.ENGINE_SCOPE);
      } // end for

      try {
        Object o = unlessScript.eval(scriptContext);
        // Inverse of when: the event passes unless the script yields "true".
        return Boolean.parseBoolean(String.valueOf(o)) ? false : true;
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted expression - disabling", e);
        unlessScript = null;
      } finally {
        scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
        scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
        scriptContext.removeAttribute("eventType", ScriptContext.ENGINE_SCOPE);
      }
    }
    // no script: match only if no values are present in event or result
    if (getValues(event, result,  true).isEmpty() && getValues(event, result,  false).isEmpty()) {
      return true;
    }
    return false;
  }


  /** This method removes fields from event and from intermediate result.
   */
  public void delete(String key, Aggregatable result, Aggregatable event) {
    // loop over all source fields
    for (String fld : sourceFields) {
      removeField(event, result, fld);
    }
    // The target field is removed only when one is configured.
    if (targetField != null) {
      removeField(event, result, targetField);
    }
  }

  @Override
  public void finishResult(String key, Aggregatable result) {

  }


}
