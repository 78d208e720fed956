package com.ixsadex.apollo.aggregation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the aggregation functions. A function reads the values of its source fields from the
 * event (or, with a "result:" prefix on a source, from the result) and writes its target on the
 * result, or on the event when the target has the "event:" prefix.
 * <p>
 * The spec is kept as given, not copied: a function disables itself by setting spec.type to
 * "noop".
 */
public abstract class AggregatorFunction {

  /** Target prefix: write to the event instead of the result. */
  public static final String EVENT_PREFIX = "event:";
  /** Source prefix: read from the result instead of the event (on the target: the default). */
  public static final String RESULT_PREFIX = "result:";

  protected final Logger LOG = LoggerFactory.getLogger(getClass());

  protected FunctionSpec spec;
  protected AggregationContext context;

  /** Target name without its prefix, or null if the spec has none. */
  protected String targetField;
  /** Output goes to the event ("event:" target) rather than the result. */
  protected boolean toEvent = false;
  /** Sources are read from the event; false when a source has the "result:" prefix. */
  protected boolean fromEvent = true;
  /** Source names without prefixes, in spec order. */
  protected List<String> sourceFields = new ArrayList<String>();
  /** Hidden fields on the result for accumulators, counters and lengths; removed at finish. */
  protected String targetStatField;
  protected String targetCounterField;
  protected String targetLenField;
  /** Whether results may be computed from partial results in any order. */
  protected boolean associative = true;

  public AggregatorFunction(FunctionSpec spec, AggregationContext context) {
    this.spec = spec;
    this.context = context;
    String target = spec.targetField;
    if (target != null) {
      if (target.startsWith(EVENT_PREFIX)) {
        toEvent = true;
        target = target.substring(EVENT_PREFIX.length());
      } else if (target.startsWith(RESULT_PREFIX)) {
        target = target.substring(RESULT_PREFIX.length());
      }
    }
    targetField = target;
    if (spec.sourceFields != null) {
      for (String source : spec.sourceFields) {
        if (source.startsWith(RESULT_PREFIX)) {
          fromEvent = false;
          source = source.substring(RESULT_PREFIX.length());
        } else if (source.startsWith(EVENT_PREFIX)) {
          source = source.substring(EVENT_PREFIX.length());
        }
        sourceFields.add(source);
      }
    }
    String hidden = "_" + hashCode() + targetField;
    targetStatField = hidden + "_stat_";
    targetCounterField = hidden + "_cnt_";
    targetLenField = hidden + "_len_";
  }

  public FunctionSpec getFunctionType() {
    return spec;
  }

  /** Called when a new result is created for a key. Does nothing by default. */
  public void initializeResult(String key, Map<String, Object> currentTuple, Aggregatable result) {
  }

  /** @return false to drop the event: later functions and scripts do not see it */
  public abstract boolean processEvent(String key, Aggregatable result, Aggregatable event);

  public abstract void finishResult(String key, Aggregatable result);

  // parameters: absent when spec.params is null or has no such key; strings are parsed

  private Object getParam(String name) {
    return spec.params == null ? null : spec.params.get(name);
  }

  /** A number, or null if absent or not a number. */
  protected Number getNumericParam(String name) {
    Object o = getParam(name);
    if (o == null || o instanceof Number) {
      return (Number) o;
    }
    Number n = parseNumber(String.valueOf(o));
    if (n == null) {
      LOG.warn("Parameter '" + name + "' is not a number: " + o);
    }
    return n;
  }

  protected Number getNumericParam(String name, Number dflt) {
    Number n = getNumericParam(name);
    return n != null ? n : dflt;
  }

  protected String getStringParam(String name) {
    Object o = getParam(name);
    return o == null ? null : String.valueOf(o);
  }

  protected String getStringParam(String name, String dflt) {
    String s = getStringParam(name);
    return s != null ? s : dflt;
  }

  /** TRUE for true or "true" (any case), null if absent. */
  protected Boolean getBooleanParam(String name) {
    Object o = getParam(name);
    if (o == null || o instanceof Boolean) {
      return (Boolean) o;
    }
    return Boolean.valueOf(String.valueOf(o).trim());
  }

  protected boolean getBooleanParam(String name, boolean dflt) {
    Boolean b = getBooleanParam(name);
    return b != null ? b.booleanValue() : dflt;
  }

  private static Number parseNumber(String s) {
    s = s.trim();
    try {
      return Long.valueOf(s);
    } catch (NumberFormatException e) {
      try {
        return Double.valueOf(s);
      } catch (NumberFormatException e1) {
        return null;
      }
    }
  }

  // reading values

  /** All non-null values of all source fields, in source order, from the side fromEvent picks. */
  protected List<Object> getValues(Aggregatable event, Aggregatable result) {
    return getValues(event, result, fromEvent);
  }

  protected List<Object> getValues(Aggregatable event, Aggregatable result, boolean fromEvent) {
    List<Object> values = new ArrayList<Object>();
    for (String field : sourceFields) {
      getFieldValues(event, result, field, values, fromEvent);
    }
    return values;
  }

  /** The source values that are numbers or parse as numbers; other values are skipped. */
  protected List<Number> getNumericValues(Aggregatable event, Aggregatable result) {
    List<Number> numbers = new ArrayList<Number>();
    for (Object o : getValues(event, result)) {
      Number n = o instanceof Number ? (Number) o : parseNumber(String.valueOf(o));
      if (n != null) {
        numbers.add(n);
      }
    }
    return numbers;
  }

  protected List<String> getStringValues(Aggregatable event, Aggregatable result) {
    List<String> strings = new ArrayList<String>();
    for (Object o : getValues(event, result)) {
      strings.add(String.valueOf(o));
    }
    return strings;
  }

  protected Object getFirstFieldValue(Aggregatable event, Aggregatable result, String field, boolean fromEvent) {
    Aggregatable source = fromEvent ? event : result;
    if (source == null || field == null) {
      return null;
    }
    return source.getFirstFieldValue(field);
  }

  /** Appends the non-null values of one field to out. */
  protected void getFieldValues(Aggregatable event, Aggregatable result, String field, List<Object> out,
      boolean fromEvent) {
    Aggregatable source = fromEvent ? event : result;
    if (source == null || field == null) {
      return;
    }
    Collection<Object> values = source.getFieldValues(field);
    if (values == null) {
      return;
    }
    for (Object o : values) {
      if (o != null) {
        out.add(o);
      }
    }
  }

  // writing values, to the side toEvent picks

  protected void setField(Aggregatable event, Aggregatable result, String field, Object value) {
    (toEvent ? event : result).setField(field, value);
  }

  protected void addField(Aggregatable event, Aggregatable result, String field, Object value) {
    addField(event, result, field, value, toEvent);
  }

  protected void addField(Aggregatable event, Aggregatable result, String field, Object value, boolean toEvent) {
    (toEvent ? event : result).addField(field, value);
  }

  /** Removes the field from both the event and the result. */
  protected void removeField(Aggregatable event, Aggregatable result, String field) {
    event.removeFields(field);
    result.removeFields(field);
  }

  /**
   * The script variable a source field is bound to: characters other than letters, digits, '_' and
   * '$' become '_', and a leading digit gets a '_' before it ("price-usd" gives "price_usd").
   */
  protected String safeVarName(String field) {
    StringBuilder sb = new StringBuilder(field.length() + 1);
    for (int i = 0; i < field.length(); i++) {
      char c = field.charAt(i);
      boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$';
      sb.append(ok ? c : '_');
    }
    if (sb.length() == 0 || Character.isDigit(sb.charAt(0))) {
      sb.insert(0, '_');
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [" + spec + "]";
  }
}
