/*
 * Gathers field values across events into a collection capped at maxValueCount entries. collect
 * uses a list of any values and keeps duplicates; ucollect uses a linked set of strings and keeps
 * only first occurrences. finishResult turns the collection into a multi-valued field. With
 * toEvent this happens on the event right after each call.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This function collects values of a field.
 */
public class CollectFunction extends AggregatorFunction {
  // key functions
  public static final String F_COLLECT = "collect";
  public static final String F_UCOLLECT = "ucollect";

  // function parameters
  public static final String SP_MAX_VALUE_COUNT = "maxValueCount";
  public static final int DEFAULT_MAX_VALUE_COUNT = 100;
  private int maxValueCount = DEFAULT_MAX_VALUE_COUNT;

  public CollectFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
    // The parameter is read with a default of 100, and its value is used as given.
    maxValueCount = getNumericParam(SP_MAX_VALUE_COUNT, Integer.valueOf(DEFAULT_MAX_VALUE_COUNT)).intValue();
  }


  /**
   * Always returns true, so collecting never drops an event.
   */
  public boolean processEvent(String key, Aggregatable result, Aggregatable event) {
    switch (spec.type) {
      case F_COLLECT:
        collect(key, result, event);
        break;
      case F_UCOLLECT:
        ucollect(key, result, event);
        break;
    }
    return true;
  }

  /**
   * Removes the collection field, then adds each element back as its own value in iteration order.
   * For example, a list [x, y] becomes two values of targetField.
   */
  public void finishResult(String key, Aggregatable result) {
    Collection<Object> lst = (Collection<Object>) result.getFirstFieldValue(targetField);
    if (lst == null) {
      return;
    }
    result.removeFields(targetField);
    for (Object o : lst) {
      result.addField(targetField, o);
    }
  }

  public void collect(String key, Aggregatable result, Aggregatable event) {
    List<Object> values = getValues(event, result);
    if (values.isEmpty()) {
      return;
    }
    List<Object> lst = (List<Object>) getFirstFieldValue(event, result, targetField, toEvent);
    if (lst == null) {
      lst = new ArrayList<Object>(3);
      setField(event, result, targetField, lst);
    }
    for (Object s : values) {
      // Example: with maxValueCount 3 and two stored values, one more is added, and the next check
      // (3 + 1 > 3) stops the loop.
      if (lst.size() + 1 > maxValueCount) {
        break;
      }
      lst.add(s);
    }
    if (toEvent) {
      finishResult(key, event);
    }
  }

  /**
   * Values are compared as strings. The limit is checked before each add, so once the set is full
   * even a duplicate ends the loop.
   */
  public void ucollect(String key, Aggregatable result, Aggregatable event) {
    List<String> values = getStringValues(event, result);
    if (values.isEmpty()) {
      return;
    }
    Set<String> lst = (Set<String>) getFirstFieldValue(event, result, targetField, toEvent);
    if (lst == null) {
      lst = new LinkedHashSet<>();
      setField(event, result, targetField, lst);
    }
    for (String s : values) {
      if (lst.size() + 1 > maxValueCount) {
        break;
      }
      lst.add(s);
    }
    if (toEvent) {
      finishResult(key, event);
    }
  }
}
