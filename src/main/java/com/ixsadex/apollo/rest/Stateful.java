package com.ixsadex.apollo.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource method whose call may run on another node: the node that owns the job named by
 * the path parameter {@link #param()} (or every call of the method, with {@link #redirectAll()}),
 * or every node, with {@link #collectAll()}, whose results are merged.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Stateful {
    /** The path parameter holding the job id; empty means the method's only @PathParam. */
    String param() default "";

    /** The job type; empty means the resource's service name. */
    String type() default "";

    boolean redirectAll() default false;

    boolean collectAll() default false;
}
