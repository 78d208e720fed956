package com.ixsadex.apollo.service.aggregation.functions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an AggregatorFunctionBuilder for AggregatorFunctionLoadingModule, which binds every marked
 * class into the set AggregatorFunctionFactory is built from. The names listed are informative:
 * the factory registers the names the builder's getFunctionTypes() returns.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FunctionName {
  String[] value();
}
