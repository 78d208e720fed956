package com.ixsadex.apollo.startup;

import java.util.Map;
import java.util.Set;

/**
 * Tells which {@link WhenReady} calls have not yet returned.
 */
public interface DependencyManager {

    /**
     * True when every @WhenReady call seen so far has returned.
     */
    boolean dependenciesSatisfied();

    /**
     * One entry per @WhenReady call that has not returned (waiting, running or failed), keyed by
     * "Class@id.method(ParamTypes)", with the parameter types that still have no ready instance.
     */
    Map<String, Set<Class<?>>> getDependencyMap();
}
