package com.ixsadex.apollo.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names shared by the signal collections and the documents the aggregator writes into them.
 */
public class SignalConstants {

  public static final String SIGNALS_SUFFIX = "_signals";
  public static final String AGGREGATION_SUFFIX = "_aggr";

  /**
   * Bookkeeping fields the aggregator writes on each aggregate document.
   */
  public static final Set<String> aggregatorFields = Collections.unmodifiableSet(new LinkedHashSet<>(
      Arrays.asList("flag_s", "type_s", "aggr_job_id_s", "aggr_type_s", "aggr_id_s")));

  private SignalConstants() { }

  /**
   * "x" and "x_signals" give "x_signals_aggr"; "x_signals_aggr" is returned unchanged.
   */
  public static String ensureAggregationSuffix(String collection) {
    if (collection.endsWith(SIGNALS_SUFFIX + AGGREGATION_SUFFIX)) {
      return collection;
    } else if (collection.endsWith(SIGNALS_SUFFIX)) {
      return collection + AGGREGATION_SUFFIX;
    }
    return collection + SIGNALS_SUFFIX + AGGREGATION_SUFFIX;
  }
}
