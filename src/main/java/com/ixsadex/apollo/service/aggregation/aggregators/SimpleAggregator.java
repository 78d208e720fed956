package com.ixsadex.apollo.service.aggregation.aggregators;

import com.ixsadex.apollo.service.aggregation.EventAggregator;

/**
 * The plain aggregator built by SimpleAggregatorBuilder ("simple"): an EventAggregator as it is.
 */
public class SimpleAggregator extends EventAggregator {

  public SimpleAggregator() {
  }
}
