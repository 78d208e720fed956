/*
 * Tests each aggregation function family end to end: every test builds a type from specs, runs
 * events through the wired "simple" aggregator, and checks the fields of the result for user a.
 * When a target starts with "event:", the test checks the events themselves instead. Expected
 * numbers are worked by hand from the inputs, or computed with commons-math Kurtosis and Skewness
 * over the same samples. Some tests also pin side effects the assertions show, such as an unusable
 * spec having its type rewritten to "noop", and no output field starting with an underscore.
 */
package com.ixsadex.apollo.service.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.moment.Kurtosis;
import org.apache.commons.math3.stat.descriptive.moment.Skewness;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

/** Each function family run through the "simple" aggregator the program wires. */
public class AggregatorFunctionsTest extends AggregationTestSupport {

  /**
   * Tolerance for double comparisons, enough to absorb rounding in results such as sums of logs.
   */
  private static final double EPS = 1e-9;

  private static double d(Doc doc, String field) {
    // Throws ClassCastException for a non-number value and NullPointerException for an absent
    // field, so missing outputs are checked with getFirstFieldValue and assertNull.
    return ((Number) doc.getFirstFieldValue(field)).doubleValue();
  }

  @Test
  public void wiringRegistersEveryScannedFunctionType() {
    // builderMap keys are the type names that a spec's first argument selects; adding or removing
    // a builder breaks this exact-set comparison.
    AggregatorFunctionFactory factory = INJECTOR.getInstance(AggregatorFunctionFactory.class);
    assertEquals(new HashSet<>(Arrays.asList("count", "mean", "geoMean", "stddev", "max", "min", "sum",
        "sumOfLogs", "sumOfSquares", "variance", "topk", "cardinality", "quantiles", "histogram", "kurtosis",
        "skewness", "covariance", "correlation", "cat", "ucat", "collect", "ucollect", "decay_sum", "sigmoid",
        "replace", "split", "script", "expr", "sessionize", "when", "unless", "copy", "delete", "noop")),
        factory.builderMap.keySet());
  }

  @Test
  public void simpleStatsPerGroupWithAggregationFields() throws Exception {
    String[] types = { "mean", "geoMean", "stddev", "max", "min", "sum", "sumOfLogs", "sumOfSquares", "variance" };
    FunctionSpec[] specs = new FunctionSpec[types.length + 1];
    for (int i = 0; i < types.length; i++) {
      specs[i] = spec(types[i], "price", types[i]);
    }
    specs[types.length] = spec("count", "price", "n");
    // Group a gets 2, the numeric string "4" and "x", and the event with "4" also carries count_i
    // "2". Group b gets only 10.0.
    Collector out = run(type(null, specs), Doc.of("user_id_s", "a", "price", 2), Doc.of("user_id_s", "b", "price", 10.0),
        Doc.of("user_id_s", "a", "price", "4", "count_i", "2"), Doc.of("user_id_s", "a", "price", "x"));

    assertTrue(out.finished);
    assertEquals(2, out.emitted.size());
    Doc a = out.get("user_id_s", "a");
    // Every statistic for a is over the numbers {2, 4}, with "x" left out: the mean is 3, the
    // geometric mean sqrt(8), sumOfLogs log 2 + log 4 = log 8, and sumOfSquares 4 + 16 = 20.
    assertEquals(3.0, d(a, "mean"), EPS);
    assertEquals(Math.sqrt(8), d(a, "geoMean"), EPS);
    assertEquals(Math.sqrt(2), d(a, "stddev"), EPS);
    assertEquals(4.0, d(a, "max"), EPS);
    assertEquals(2.0, d(a, "min"), EPS);
    assertEquals(6.0, d(a, "sum"), EPS);
    assertEquals(Math.log(8), d(a, "sumOfLogs"), EPS);
    assertEquals(20.0, d(a, "sumOfSquares"), EPS);
    // Sample variance: ((2-3)^2 + (4-3)^2) / (2 - 1) = 2, so stddev is sqrt(2); a population
    // variance would give 1.
    assertEquals(2.0, d(a, "variance"), EPS);
    assertEquals(3, a.getFirstFieldValue("n")); // every value, "x" included
    // count_i sums event weights: 1 + 2 + 1 = 4, with the string "2" taken as a number.
    assertEquals(4, a.getFirstFieldValue("count_i")); // events, one of weight 2
    assertEquals(10.0, d(out.get("user_id_s", "b"), "mean"), EPS);
    // the aggregation fields, and no hidden accumulator or marker left
    assertEquals(new Date(NOW), a.getFirstFieldValue("timestamp_tdt"));
    assertEquals("aggr", a.getFirstFieldValue("flag_s"));
    assertEquals("click", a.getFirstFieldValue("type_s"));
    assertEquals("job-1", a.getFirstFieldValue("aggr_job_id_s"));
    assertEquals("simple", a.getFirstFieldValue("aggr_type_s"));
    assertEquals("test", a.getFirstFieldValue("aggr_id_s"));
    assertNotNull(a.getFirstFieldValue("id"));
    for (String field : a.fields.keySet()) {
      assertFalse(field, field.startsWith("_"));
    }
    // The emit key joins grouping field and value as "user_id_s=a".
    assertEquals("user_id_s=a", out.keys.get(out.emitted.indexOf(a)));
  }

  @Test
  public void topkAndCardinality() throws Exception {
    Collector out = run(type(null, spec("topk", "item", "top", "k", 2), spec("cardinality", "item", "distinct")),
        Doc.of("user_id_s", "a", "item", "x", "item", "y"), Doc.of("user_id_s", "a", "item", "x"),
        Doc.of("user_id_s", "a", "item", "z", "item", "x", "item", "y"));
    Doc a = out.get("user_id_s", "a");
    // Across events, x appears 3 times, y 2 and z 1, so k = 2 keeps x and y, in descending count
    // order, each with error 0.
    assertEquals(Arrays.asList("x", "y"), a.fields.get("values.top"));
    assertEquals(Arrays.asList(3L, 2L), a.fields.get("counts.top"));
    assertEquals(Arrays.asList(0L, 0L), a.fields.get("errors.top"));
    // Three distinct items, x, y and z, reported as a long.
    assertEquals(3L, a.getFirstFieldValue("distinct"));
  }

  @Test
  public void quantilesAndHistogram() throws Exception {
    // q asks for 4 quantiles. qm passes "2" and "true" as strings, with multiValued set. h is a
    // histogram with default settings.
    Collector out = run(type(null, spec("quantiles", "v", "q", "quantiles", 4), spec("quantiles", "v", "qm", "quantiles",
        "2", "multiValued", "true"), spec("histogram", "v", "h")),
        Doc.of("user_id_s", "a", "v", 1), Doc.of("user_id_s", "a", "v", 1), Doc.of("user_id_s", "a", "v", 5),
        Doc.of("user_id_s", "b", "v", 7));
    Doc a = out.get("user_id_s", "a");
    // Over samples 1, 1, 5, index 0 gives the minimum and index 4 the maximum, each written to a
    // field named "<index>.q".
    assertEquals(1.0, d(a, "0.q"), EPS);
    assertEquals(5.0, d(a, "4.q"), EPS);
    assertNotNull(a.getFirstFieldValue("2.q"));
    // Multi-valued output puts quantiles 0 to 2 into one list under qm, hence three values.
    assertEquals(3, a.fields.get("qm").size());
    // The histogram puts a's samples into bins with means 1.0 and 5.0 and counts 2 and 1.
    assertEquals(Arrays.asList(1.0, 5.0), a.fields.get("means.h"));
    assertEquals(Arrays.asList(2, 1), a.fields.get("counts.h"));
    // fewer than two samples: no output
    Doc b = out.get("user_id_s", "b");
    assertNull(b.getFirstFieldValue("0.q"));
    assertNull(b.getFirstFieldValue("means.h"));
  }

  @Test
  public void kurtosisAndSkewness() throws Exception {
    double[] v = { 1, 2, 3, 10 };
    // Group a's four samples match v, two of them arriving in the first event; group b has only
    // three.
    Collector out = run(type(null, spec("kurtosis", "v", "k"), spec("skewness", "v", "s")),
        Doc.of("user_id_s", "a", "v", v[0], "v", v[1]), Doc.of("user_id_s", "a", "v", v[2]), Doc.of("user_id_s", "a", "v", v[3]),
        Doc.of("user_id_s", "b", "v", 1), Doc.of("user_id_s", "b", "v", 2), Doc.of("user_id_s", "b", "v", 4));
    Doc a = out.get("user_id_s", "a");
    assertEquals(new Kurtosis().evaluate(v), d(a, "k"), EPS);
    assertEquals(new Skewness().evaluate(v), d(a, "s"), EPS);
    Doc b = out.get("user_id_s", "b"); // three values: skewness only
    assertNull(b.getFirstFieldValue("k"));
    assertNotNull(b.getFirstFieldValue("s"));
  }

  @Test
  public void covarianceAndCorrelation() throws Exception {
    // A covariance with a single source has no column pair; the test expects the spec's type to be
    // rewritten to "noop".
    FunctionSpec single = spec("covariance", "x", "c1");
    // Pairwise outputs are named "<first>.<second>.<target>", such as x.y.cor and x.z.cor.
    Collector out = run(type(null, spec("covariance", "x,y", "cov"), spec("correlation", "x,y,z", "cor"), single),
        Doc.of("user_id_s", "a", "x", 1, "y", 2, "z", 5), Doc.of("user_id_s", "a", "x", 2, "y", 4, "z", 5),
        Doc.of("user_id_s", "a", "x", 3, "y", "6", "z", 5), Doc.of("user_id_s", "b", "x", 1, "y", 1));
    Doc a = out.get("user_id_s", "a");
    // x = 1, 2, 3 and y = 2, 4, 6, with "6" parsed: the covariance is ((-1)(-2) + 0 + (1)(2)) / 2
    // = 2, and y = 2x gives correlation 1.
    assertEquals(2.0, d(a, "x.y.cov"), EPS);
    assertEquals(1.0, d(a, "x.y.cor"), EPS);
    assertTrue(Double.isNaN(d(a, "x.z.cor"))); // z is constant
    assertNull(out.get("user_id_s", "b").getFirstFieldValue("x.y.cov")); // one row only
    assertEquals("noop", single.type);
  }

  @Test
  public void catAndCollect() throws Exception {
    // cat joins with a space by default, and ucat drops repeats and joins with "|". maxValueCount
    // 2 keeps the first two values, and maxStringLength 3 leaves "a b" out of "a b a".
    Collector out = run(type(null, spec("cat", "tag", "cat"), spec("ucat", "tag", "ucat", "separator", "|"),
        spec("collect", "tag", "all"), spec("ucollect", "tag", "uniq"), spec("collect", "tag", "two", "maxValueCount", 2),
        spec("cat", "tag", "short", "maxStringLength", 3)),
        Doc.of("user_id_s", "a", "tag", "a", "tag", "b"), Doc.of("user_id_s", "a", "tag", "a"));
    Doc a = out.get("user_id_s", "a");
    assertEquals("a b a", a.getFirstFieldValue("cat"));
    assertEquals("a|b", a.getFirstFieldValue("ucat"));
    assertEquals(Arrays.asList("a", "b", "a"), a.fields.get("all"));
    assertEquals(Arrays.asList("a", "b"), a.fields.get("uniq"));
    assertEquals(Arrays.asList("a", "b"), a.fields.get("two"));
    assertEquals("a b", a.getFirstFieldValue("short"));
  }

  @Test
  public void decaySumAndSigmoid() throws Exception {
    // An ISO text timestamp, which the expected 0.1 / 2 term shows is read as a time like the Date
    // value.
    String thirtyDaysAgo = new DateTime(NOW - 30 * DAY, DateTimeZone.UTC).toString();
    // halfLife is in seconds: 15 days. The expected values imply a 30-day default, since 60 days
    // gives a factor of 1/4.
    Collector out = run(type(null, spec("decay_sum", "w", "decay"), spec("decay_sum", "w", "fast", "halfLife", 15 * 24 * 3600),
        spec("sigmoid", "w", "sig"), spec("sigmoid", "w", "each", "final", false, "weight", 2)),
        Doc.of("user_id_s", "a", "w", 0.8, "timestamp_tdt", new Date(NOW - 60 * DAY)),
        Doc.of("user_id_s", "a", "timestamp_tdt", thirtyDaysAgo), Doc.of("user_id_s", "a", "w", 0.2));
    Doc a = out.get("user_id_s", "a");
    // 0.8 at two half-lives, the default weight 0.1 at one; the event without a time is skipped
    assertEquals(0.8 / 4 + 0.1 / 2, d(a, "decay"), EPS);
    // With a 15-day half-life the same ages are four and two half-lives: 0.8/16 + 0.1/4.
    assertEquals(0.8 / 16 + 0.1 / 4, d(a, "fast"), EPS);
    // tanh of the summed weights 0.8 + 0.2; the event without w adds nothing here.
    assertEquals(Math.tanh(1.0), d(a, "sig"), EPS);
    // With final false, each event's weight is squashed on its own and scaled by weight 2:
    // 2·tanh(0.8) + 2·tanh(0.2).
    assertEquals(2 * Math.tanh(0.8) + 2 * Math.tanh(0.2), d(a, "each"), EPS);
  }

  @Test
  public void replaceAndSplit() throws Exception {
    // A replace with no replacement string; the test expects it to become "noop" and write
    // nothing.
    FunctionSpec noReplacement = spec("replace", "city", "bad", "regex", "a");
    Collector out = run(type(null, spec("replace", "city", "slug", "regex", "\\s+", "replace", "_"),
        spec("split", "city", "words", "regex", " ", "lower", true), noReplacement),
        Doc.of("user_id_s", "a", "city", "New  York"), Doc.of("user_id_s", "a", "city", "Rome"));
    Doc a = out.get("user_id_s", "a");
    assertEquals(Arrays.asList("New_York", "Rome"), a.fields.get("slug"));
    // Splitting "New  York" on one space keeps the empty token between the two spaces, and lower
    // true lowercases each part.
    assertEquals(Arrays.asList("new", "", "york", "rome"), a.fields.get("words"));
    assertEquals("noop", noReplacement.type);
    assertNull(a.getFirstFieldValue("bad"));
  }

  @Test
  public void scriptsAndExpressions() throws Exception {
    Map<String, String> typeScripts = new HashMap<>();
    typeScripts.put("initScript", "var seen = 0;");
    typeScripts.put("aggregateScript", "seen++;");
    typeScripts.put("finishScript", "result.setField('seen_i', seen);");
    // The type-level scripts keep the variable seen across events, while the script spec keeps its
    // count with setAttribute. The second expr writes big_b onto each event before the script spec
    // reads it, so spec order matters.
    Collector out = run(type(typeScripts,
        spec("expr", "unit-price,qty", "total", "expr", "(value == null ? 0 : value) + unit_price * qty"),
        spec("expr", "qty", "event:big_b", "expr", "qty > 2"),
        spec("script", "", null, "startScript", "$.setAttribute('events', 0); result.setField('first_s', key);",
            "aggregateScript", "$.setAttribute('events', $.getAttribute('events') + 1);"
                + " if (event.getFirstFieldValue('big_b')) result.addField('big', event.getFirstFieldValue('qty'));",
            "finishScript", "result.setField('events_i', $.getAttribute('events'));")),
        Doc.of("user_id_s", "a", "unit-price", 2, "qty", 3), Doc.of("user_id_s", "a", "unit-price", 4, "qty", 1));
    Doc a = out.get("user_id_s", "a");
    // The expression reads the source "unit-price" as unit_price, and value is the previous
    // result, null at first: 0 + 2*3 = 6, then 6 + 4*1 = 10.
    assertEquals(10.0, d(a, "total"), EPS);
    assertEquals(Collections.singletonList(3), a.fields.get("big"));
    // Both counters saw the same two events.
    assertEquals(2, ((Number) a.getFirstFieldValue("events_i")).intValue());
    assertEquals(2, ((Number) a.getFirstFieldValue("seen_i")).intValue());
    assertEquals("user_id_s=a", a.getFirstFieldValue("first_s")); // the start script sees the new result and its key
  }

  @Test
  public void functionsWritingToTheEvent() throws Exception {
    Doc e1 = Doc.of("user_id_s", "a", "x", 1, "y", 2, "tag", "ab", "tag", "cd");
    Doc e2 = Doc.of("user_id_s", "a", "x", 3, "y", 6, "tag", "ef");
    // The "event:" prefix sends each function's output to the event being processed instead of the
    // group result.
    run(type(null, spec("mean", "x", "event:mean"), spec("covariance", "x,y", "event:cov"),
        spec("cat", "tag", "event:tags", "maxValueCount", 2)), e1, e2);
    // statistics: the running ones of the group, as of each event
    assertEquals(1.0, d(e1, "mean"), EPS);
    // Running mean as of e2: (1 + 3) / 2 = 2.
    assertEquals(2.0, d(e2, "mean"), EPS);
    assertNull(e1.getFirstFieldValue("x.y.cov")); // one row only
    // As of e2, x = 1, 3 and y = 2, 6: ((-1)(-2) + (1)(2)) / (2 - 1) = 4.
    assertEquals(4.0, d(e2, "x.y.cov"), EPS);
    // cat: each event's own values, each within the limits
    assertEquals("ab cd", e1.getFirstFieldValue("tags"));
    assertEquals("ef", e2.getFirstFieldValue("tags"));
    for (String field : e2.fields.keySet()) {
      assertFalse(field, field.startsWith("_"));
    }
  }

  @Test
  public void whenUnlessCopyDeleteNoop() throws Exception {
    // unless drops events with bot_b true, when keeps only those with price > 5, delete removes
    // secret, and copy carries tag and secret into the result. sum comes after these, so it sees
    // only kept events.
    Collector out = run(type(null, spec("unless", "bot_b", null), spec("when", "price", null, "expr", "price > 5"),
        spec("delete", "secret", null), spec("copy", "tag,secret", null), spec("noop", "", null),
        spec("sum", "price", "total")),
        Doc.of("user_id_s", "a", "price", 10, "tag", "t1", "secret", "s"), Doc.of("user_id_s", "a", "price", 3, "tag", "t2"),
        Doc.of("user_id_s", "a", "price", 20, "tag", "t3", "bot_b", true), Doc.of("user_id_s", "a", "price", 7, "tag", "t4"));
    Doc a = out.get("user_id_s", "a");
    // Kept prices are 10 and 7: 3 fails price > 5, and the event with 20 has bot_b true.
    assertEquals(17.0, d(a, "total"), EPS);
    assertEquals(Arrays.asList("t1", "t4"), a.fields.get("tag"));
    // delete runs before copy, so secret is gone from the event before copy could carry it.
    assertNull(a.getFirstFieldValue("secret"));
    assertEquals(4, a.getFirstFieldValue("count_i")); // dropped events still count
  }
}
