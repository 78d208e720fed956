/*
 * Checks the error paths of aggregation, reusing the injector, the spec and type builders, and the
 * run helper of AggregationTestSupport. The function factory rejects null or unknown input with
 * set messages. When the aggregator is built, unknown specs are dropped and uncompilable scripts
 * are turned off. A function that throws during a run is switched to "noop" while the other
 * functions go on. Further tests cover a builder that cannot make its aggregator and an aggregator
 * used before init. The last test checks that a result evicted from the context is finished and
 * emitted at once.
 */
package com.ixsadex.apollo.service.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.aggregators.SimpleAggregator;
import com.ixsadex.apollo.service.aggregation.aggregators.SimpleAggregatorBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The checks of AggregatorFunctionFactory and EventAggregator, and eviction from the context. */
public class AggregationErrorsTest extends AggregationTestSupport {

  /**
   * Gives the thrown exception's message, for comparing with the expected text.
   */
  private static String message(Exception e) {
    return e.getMessage();
  }

  @Test
  public void factoryRejectsNullSpecTypeContextAndUnknownType() {
    AggregatorFunctionFactory factory = INJECTOR.getInstance(AggregatorFunctionFactory.class);
    AggregationContext context = new AggregationContext(type(null), new Collector(), "j", "e", NOW, 0);
    // The checks happen in this order: null spec, spec with null type, null context, then unknown
    // type. Each case therefore gets past the earlier checks.
    assertEquals("Function spec cannot be null.",
        message(assertThrows(Exception.class, () -> factory.buildFunction(null, context))));
    assertEquals("Function spec type cannot be null.",
        message(assertThrows(Exception.class, () -> factory.buildFunction(spec(null, "x", "y"), context))));
    assertEquals("Function AggregationContext cannot be null.",
        message(assertThrows(Exception.class, () -> factory.buildFunction(spec("sum", "x", "y"), null))));
    // Only the start of the message is fixed.
    assertTrue(message(assertThrows(Exception.class, () -> factory.buildFunction(spec("median", "x", "y"), context)))
        .startsWith("Function type 'median' not supported"));
  }

  @Test
  public void initSkipsUnknownSpecsAndDisablesScriptsThatDoNotCompile() throws Exception {
    // The type-level aggregateScript does not compile either, and is expected to end up null.
    Map<String, String> params = new HashMap<>();
    params.put("aggregateScript", "this is ( not js");
    FunctionSpec badScript = spec("script", "", null, "aggregateScript", "also ( not js");
    // Three specs: median is unknown, the script does not compile, and sum is valid.
    AggregationType type = type(params, spec("median", "price", "m"), badScript, spec("sum", "price", "total"));
    AggregationContext context = new AggregationContext(type, new Collector(), "j", "e", NOW, 0);
    EventAggregator aggregator = INJECTOR.getInstance(SimpleAggregatorBuilder.class).build(context);

    assertNotNull(aggregator);
    // The unknown median spec is dropped; the bad script stays as a noop function alongside sum.
    assertEquals(2, aggregator.functions.size()); // "median" was skipped
    // The spec object itself is rewritten to "noop", so the change shows up in the type that was
    // passed in.
    assertEquals("noop", badScript.type);
    assertNull(aggregator.aggregateScript);
    Collector out = run(type, Doc.of("user_id_s", "a", "price", 2), Doc.of("user_id_s", "a", "price", 3));
    // The sum still runs over both events: 2 + 3 = 5.
    assertEquals(5.0, (Double) out.get("user_id_s", "a").getFirstFieldValue("total"), 0);
  }

  @Test
  public void functionThatThrowsIsDisabledAndTheRunGoesOn() throws Exception {
    // The sigmoid reads the event's score; the value "high" is given so that the function throws
    // on the first event.
    FunctionSpec sigmoid = spec("sigmoid", "w", "event:score");
    Collector out = run(type(null, sigmoid, spec("sum", "w", "total")),
        Doc.of("user_id_s", "a", "w", 1, "score", "high"), Doc.of("user_id_s", "a", "w", 2));
    assertEquals("noop", sigmoid.type);
    // The sum still covers both events, w = 1 + 2 = 3, although sigmoid failed on the first.
    assertEquals(3.0, (Double) out.get("user_id_s", "a").getFirstFieldValue("total"), 0);
  }

  @Test
  public void builderWhoseAggregatorCannotBeMadeGivesNull() {
    // An aggregator whose newInstance always throws, so build cannot produce one.
    AggregatorBuilder broken = new AggregatorBuilder(INJECTOR.getInstance(AggregatorFunctionFactory.class)) {
      public EventAggregator newInstance() {
        throw new IllegalStateException("no aggregator");
      }

      public String getName() {
        return "broken";
      }
    };
    // The failure makes build return null instead of throwing.
    assertNull(broken.build(new AggregationContext(type(null), new Collector(), "j", "e", NOW, 0)));
  }

  @Test
  public void processEventBeforeInitFails() {
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> new SimpleAggregator().processEvent(Collections.<String, Object>emptyMap(), new Doc()));
    // An aggregator made with new, without build, has not been initialised, and its first event
    // fails with this message.
    assertEquals("Application error - aggregator not initialized.", e.getMessage());
  }

  @Test
  public void evictedResultIsFinishedAndEmittedAtOnce() throws Exception {
    // With the extra argument 1, user a's result is evicted as soon as user b's first event
    // arrives.
    Collector out = run(type(null, spec("mean", "price", "mean")), 1, Doc.of("user_id_s", "a", "price", 2),
        Doc.of("user_id_s", "a", "price", 4), Doc.of("user_id_s", "b", "price", 10));
    assertEquals(2, out.emitted.size());
    assertEquals("user_id_s=a", out.keys.get(0)); // evicted when b arrived, before finish
    // The evicted result is finished before it is emitted: the mean of 2 and 4 is 3.
    assertEquals(3.0, (Double) out.emitted.get(0).getFirstFieldValue("mean"), 0);
    // The emitted document carries flag_s "aggr".
    assertEquals("aggr", out.emitted.get(0).getFirstFieldValue("flag_s"));
    // b's result, with its single price of 10, is still emitted when the run finishes.
    assertEquals(10.0, (Double) out.get("user_id_s", "b").getFirstFieldValue("mean"), 0);
  }
}
