package com.ixsadex.apollo.service.aggregation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an {@link AggregatorBuilder}. The builders are bound into the set of AggregatorBuilder by
 * their AutoBindSingleton(multiple = true), not through this marker.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Aggregator {
}
