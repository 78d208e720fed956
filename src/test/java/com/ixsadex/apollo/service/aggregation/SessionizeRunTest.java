/*
 * Runs the stored sessionization type from AggregationStore over three timed events of one user,
 * and checks that it emits the events themselves rather than an aggregate. The first two events
 * are one minute apart and share a session_id_s. The third comes nine minutes after the second and
 * gets a different one.
 */
package com.ixsadex.apollo.service.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.ixsadex.apollo.aggregation.Aggregatable;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** The seeded "sessionize" aggregation run on one user's events. */
public class SessionizeRunTest extends AggregationTestSupport {

  @Test
  public void seededSessionizeTagsEventsAndEmitsNoAggregate() throws Exception {
    Doc e1 = Doc.of("user_id_s", "u1", "timestamp_tdt", new Date(NOW));
    Doc e2 = Doc.of("user_id_s", "u1", "timestamp_tdt", new Date(NOW + 60000));
    Doc e3 = Doc.of("user_id_s", "u1", "timestamp_tdt", new Date(NOW + 600000));

    Collector out = run(AggregationStore.createSessionization(), e1, e2, e3);

    assertEquals(Arrays.<Aggregatable>asList(e1, e2, e3), out.emitted); // the raw events, no aggregate
    assertEquals(Arrays.asList("user_id_s=u1", "user_id_s=u1", "user_id_s=u1"), out.keys);
    Object s1 = e1.getFirstFieldValue("session_id_s");
    assertNotNull(s1);
    assertEquals(s1, e2.getFirstFieldValue("session_id_s"));
    assertNotNull(e3.getFirstFieldValue("session_id_s"));
    assertNotEquals(s1, e3.getFirstFieldValue("session_id_s"));
  }
}
