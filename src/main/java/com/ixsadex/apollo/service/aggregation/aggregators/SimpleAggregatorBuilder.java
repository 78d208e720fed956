/*
 * Registers, through Governator's multiple binding for AggregatorBuilder, the builder named
 * "simple", which passes the injected function factory to its base class and returns a new
 * SimpleAggregator on each newInstance call.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.google.inject.Inject;
import com.ixsadex.apollo.service.aggregation.Aggregator;
import com.ixsadex.apollo.service.aggregation.AggregatorBuilder;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionFactory;
import com.ixsadex.apollo.service.aggregation.EventAggregator;
import com.netflix.governator.annotations.AutoBindSingleton;

@Aggregator
@AutoBindSingleton(baseClass = AggregatorBuilder.class, multiple = true)
public class SimpleAggregatorBuilder extends AggregatorBuilder {

  @Inject
  public SimpleAggregatorBuilder(AggregatorFunctionFactory functionFactory) {
    super(functionFactory);
  }

  @Override
  public String getName() {
    return "simple";
  }

  @Override
  public EventAggregator newInstance() {
    return new SimpleAggregator();
  }
}
