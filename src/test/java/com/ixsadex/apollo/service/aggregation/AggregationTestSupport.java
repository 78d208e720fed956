/*
 * Test scaffolding that builds an aggregation type from function specs, gets the "simple"
 * aggregator from the Guice injector, feeds it field-bag events and captures what it emits. Doc
 * holds each field as an ordered list of values. Collector records every emitted key and message
 * in order, and flags the finish call. run builds each event's grouping tuple from the type's
 * grouping fields, which type sets to user_id_s alone, and hands tuple and event to processEvent.
 * It calls finish once after the last event, so assertions read the collector only after run
 * returns.
 */
package com.ixsadex.apollo.service.aggregation;

import static org.junit.Assert.assertNotNull;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationCollector;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.aggregators.SimpleAggregatorBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a caller hands an aggregation: events, a collector, a context; wired as the program does. */
abstract class AggregationTestSupport {

  /**
   * Fixed clock handed to the context as its time; tests place event timestamps relative to it.
   */
  static final long NOW = 1500000000000L;
  /**
   * One day in milliseconds: 24 * 3600 = 86400 in int, then * 1000L = 86,400,000 as a long.
   */
  static final long DAY = 24 * 3600 * 1000L;

  /** The Guice wiring Governator installs: the scanned set of function builders. */
  static final Injector INJECTOR = Guice.createInjector(new AggregatorFunctionLoadingModule());

  /** A field bag: one list of values per field; a collection is stored as one value. */
  static class Doc implements Aggregatable {
    final Map<String, List<Object>> fields = new LinkedHashMap<>();

    /**
     * Arguments alternate name and value, and an odd count makes nameValues[i + 1] throw
     * ArrayIndexOutOfBoundsException. A repeated name appends, so Doc.of("tag", "a", "tag", "b")
     * gives tag=[a, b].
     */
    static Doc of(Object... nameValues) {
      Doc d = new Doc();
      for (int i = 0; i < nameValues.length; i += 2) {
        d.addField((String) nameValues[i], nameValues[i + 1]);
      }
      return d;
    }

    public Object getFirstFieldValue(String name) {
      List<Object> l = fields.get(name);
      // Returns null both for an absent field and for one whose list is empty.
      return l == null || l.isEmpty() ? null : l.get(0);
    }

    public Collection<Object> getFieldValues(String name) {
      // Returns the stored list itself, or null for an absent field.
      return fields.get(name);
    }

    public void setField(String name, Object value) {
      // Because value is typed Object, Arrays.asList wraps it as one element, so a collection
      // stays a single value. Any earlier values of the field are replaced.
      fields.put(name, new ArrayList<>(Arrays.asList(value)));
    }

    public void addField(String name, Object value) {
      // Creates the list on first use; the LinkedHashMap keeps fields in insertion order for
      // toString and iteration.
      fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public void removeFields(String name) {
      fields.remove(name);
    }

    public String toString() {
      return fields.toString();
    }
  }

  static class Collector implements AggregationCollector {
    /**
     * keys and emitted grow together, so the same index pairs a message with its key.
     */
    final List<String> keys = new ArrayList<>();
    final List<Aggregatable> emitted = new ArrayList<>();
    boolean finished;

    public Aggregatable newInstance() {
      // New results are Docs, which lets get cast emitted messages back to Doc.
      return new Doc();
    }

    public void emit(String key, Aggregatable message) {
      keys.add(key);
      emitted.add(message);
    }

    public void finish() {
      finished = true;
    }

    /** The emitted message whose field has this value. */
    Doc get(String field, Object value) {
      for (Aggregatable a : emitted) {
        // Uses value.equals, so a null value throws NullPointerException; the first match in emit
        // order wins.
        if (value.equals(a.getFirstFieldValue(field))) {
          return (Doc) a;
        }
      }
      throw new AssertionError("nothing emitted with " + field + "=" + value + " in " + emitted);
    }
  }

  /**
   * params alternate name and value, as in Doc.of. sources is a comma list, and the empty check
   * matters because "".split(",") yields [""], one empty name.
   */
  static FunctionSpec spec(String type, String sources, String target, Object... params) {
    Map<String, Object> p = new HashMap<>();
    for (int i = 0; i < params.length; i += 2) {
      p.put((String) params[i], params[i + 1]);
    }
    List<String> src = sources.isEmpty() ? new ArrayList<>() : Arrays.asList(sources.split(","));
    return new FunctionSpec(type, src, target, p);
  }

  static AggregationType type(Map<String, String> params, FunctionSpec... specs) {
    // Each test type has id "test", groups by user_id_s alone and uses the "simple" aggregator.
    // The specs are copied into a modifiable ArrayList, and params may be null.
    return new AggregationType.AggregationTypeBuilder().setId("test").setGroupingFields(Arrays.asList("user_id_s"))
        .setAggregator("simple").setAggregates(new ArrayList<>(Arrays.asList(specs))).setParams(params).build();
  }

  /** Builds the "simple" aggregator the program binds, feeds the events grouped by user_id_s, finishes. */
  static Collector run(AggregationType type, int maxResults, Doc... events) throws Exception {
    Collector collector = new Collector();
    // The two-argument run passes 0 as maxResults.
    AggregationContext context = new AggregationContext(type, collector, "job-1", "click", NOW, maxResults);
    EventAggregator aggregator = INJECTOR.getInstance(SimpleAggregatorBuilder.class).build(context);
    assertNotNull(aggregator);
    for (Doc event : events) {
      Map<String, Object> tuple = new HashMap<>();
      // A grouping field missing from the event puts null into the tuple.
      for (String field : type.groupingFields) {
        tuple.put(field, event.getFirstFieldValue(field));
      }
      aggregator.processEvent(tuple, event);
    }
    // Tests read aggregate results only after this call.
    aggregator.finish();
    return collector;
  }

  static Collector run(AggregationType type, Doc... events) throws Exception {
    return run(type, 0, events);
  }
}
