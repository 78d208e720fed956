/*
 * Concatenates string values of a field across events, one string per result: cat keeps every
 * value in arrival order, ucat keeps only the first occurrence of each. While aggregating, the
 * target field holds a list or a linked set, and helper fields keep the running count and joined
 * length. The finish step joins the values with the separator and removes the helpers; with
 * toEvent it runs on the event right after each call. Value-count and length limits stop further
 * values once reached.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Concatenate values of a field. Unique variant of the function will omit repeated field values.
 */
public class CatFunction extends AggregatorFunction {
  // key functions
  public static final String F_CAT = "cat";
  public static final String F_UCAT = "ucat";

  // function parameters
  public static final String SP_CAT_SEPARATOR = "separator";
  /**
   * 10 * 1024 * 1024 = 10485760 characters, counting separators.
   */
  public static final int DEFAULT_MAX_STRING_LENGTH = 10 * 1024 * 1024;
  public static final int DEFAULT_MAX_VALUE_COUNT = 100;
  public static final String DEFAULT_SEPARATOR = " ";
  public static final String SP_MAX_STRING_LENGTH = "maxStringLength";
  public static final String SP_MAX_VALUE_COUNT = "maxValueCount";

  private int maxStringLength = DEFAULT_MAX_STRING_LENGTH;
  private int maxValueCount = DEFAULT_MAX_VALUE_COUNT;
  private String separator = DEFAULT_SEPARATOR;

  /**
   * An absent parameter keeps its default. A limit of zero or less means no limit
   * (Integer.MAX_VALUE), so maxValueCount -1 and 0 are both unlimited. An empty separator falls
   * back to a single space.
   */
  public CatFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
    Number n = getNumericParam(SP_MAX_STRING_LENGTH);
    if (n != null) {
      int len = n.intValue();
      if (len > 0) {
        maxStringLength = len;
      } else { // no limit
        maxStringLength = Integer.MAX_VALUE;
      }
    }
    n = getNumericParam(SP_MAX_VALUE_COUNT);
    if (n != null) {
      int cnt = n.intValue();
      if (cnt > 0) {
        maxValueCount = cnt;
      } else { // no limit
        maxValueCount = Integer.MAX_VALUE;
      }
    }
    String pString = getStringParam(SP_CAT_SEPARATOR, DEFAULT_SEPARATOR);
    if (pString != null && !pString.isEmpty()) {
      separator = pString;
    }
  }

  /**
   * Always returns true, so this function never makes the aggregator drop an event. A type other
   * than cat or ucat does nothing.
   */
  public boolean processEvent(String key, Aggregatable result, Aggregatable event) {
    switch (spec.type) {
      case F_CAT:
        cat(key, result, event);
        break;
      case F_UCAT:
        ucat(key, result, event);
        break;
    }
    return true;
  }

  /**
   * Values are appended in order until the first one that breaks a limit. Later values in the same
   * event are skipped even if they would fit.
   */
  public void cat(String key, Aggregatable result, Aggregatable event) {
    List<String> values = getStringValues(event, result);
    if (values.isEmpty()) {
      return;
    }
    // The running count and length live in helper fields beside the list (on the result between
    // events, or on the event with toEvent) and are removed when the value is finished.
    Integer cnt = (Integer) getFirstFieldValue(event, result, targetCounterField, toEvent);
    Integer len = (Integer) getFirstFieldValue(event, result, targetLenField, toEvent);
    List<String> lst = (List<String>) getFirstFieldValue(event, result, targetField, toEvent);
    if (lst == null) {
      lst = new ArrayList<>();
      setField(event, result, targetField, lst);
    }
    int count = cnt != null ? cnt.intValue() : 0;
    int length = len != null ? len.intValue() : 0;
    for (String s : values) {
      // Example: with maxValueCount 2 and two values already counted, 2 + 1 > 2 stops the loop.
      if (count + 1 > maxValueCount) {
        break;
      }
      int slen = s.length();
      // The length includes separators. For example, "ab" and "cde" with " " give 2 + 1 + 3 = 6,
      // the length of the joined string. A value that does not fit is not counted.
      if (lst.size() > 0) {
        slen += separator.length();
      }
      if (length + slen > maxStringLength) {
        break;
      }
      length += slen;
      count++;
      lst.add(s);
    }
    setField(event, result, targetCounterField, count);
    setField(event, result, targetLenField, length);
    if (toEvent) {
      cat_finish(key, event);
    }
  }
  
  /**
   * Like cat, but a value already in the set is skipped without being counted and does not end the
   * loop. Example: set {a}, values [a, b], separator " ": a is skipped and b adds 1 + 1 = 2 to the
   * length.
   */
  public void ucat(String key, Aggregatable result, Aggregatable event) {
    List<String> values = getStringValues(event, result);
    if (values.isEmpty()) {
      return;
    }
    Integer cnt = (Integer) getFirstFieldValue(event, result, targetCounterField, toEvent);
    Integer len = (Integer) getFirstFieldValue(event, result, targetLenField, toEvent);
    Set<String> lst = (Set<String>) getFirstFieldValue(event, result, targetField, toEvent);
    if (lst == null) {
      lst = new LinkedHashSet<>();
      setField(event, result, targetField, lst);
    }
    int count = cnt != null ? cnt.intValue() : 0;
    int length = len != null ? len.intValue() : 0;
    for (String s : values) {
      if (lst.contains(s)) {
        continue;
      }
      if (count + 1 > maxValueCount) {
        break;
      }
      int slen = s.length();
      if (lst.size() > 0) {
        slen += separator.length();
      }
      if (length + slen > maxStringLength) {
        break;
      }
      length += slen;
      count++;
      lst.add(s);
    }
    setField(event, result, targetCounterField, count);
    setField(event, result, targetLenField, length);
    if (toEvent) {
      ucat_finish(key, event);
    }
  }

  /**
   * Joins the collected values into a string for the result's type.
   */
  public void finishResult(String key, Aggregatable result) {
    switch (spec.type) {
      case F_CAT:
        cat_finish(key, result);
        break;
      case F_UCAT:
        ucat_finish(key, result);
        break;
    }
  }

  /**
   * The helper fields are removed even when no set was collected. The values are joined in
   * insertion order, which the LinkedHashSet preserves.
   */
  public void ucat_finish(String key, Aggregatable result) {
    result.removeFields(targetCounterField);
    result.removeFields(targetLenField);
    LinkedHashSet<String> values = (LinkedHashSet<String>) result.getFirstFieldValue(targetField);
    if (values == null) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    for (String s : values) {
      if (sb.length() > 0) {
        sb.append(separator);
      }
      sb.append(s);
    }
    result.setField(targetField, sb.toString());
  }

  public void cat_finish(String key, Aggregatable result) {
    // The list is read before the helpers are removed, but both steps run whether or not a list
    // exists.
    List<String> values = (List<String>) result.getFirstFieldValue(targetField);

    result.removeFields(targetCounterField);
    result.removeFields(targetLenField);
    if (values == null) {
      return;
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        sb.append(separator);
      }
      sb.append(values.get(i));
    }
    result.setField(targetField, sb.toString());
  }

}
