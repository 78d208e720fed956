package com.ixsadex.apollo.startup.events;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Posted by the dependency finder for a registered object that has @WhenReady methods; the object
 * becomes ready once all of them have returned.
 */
public class DependenciesFoundEvent {
    private final Object object;
    private final List<Method> methods;

    public DependenciesFoundEvent(Object object, List<Method> methods) {
        this.object = object;
        this.methods = methods;
    }

    public Object getObject() {
        return object;
    }

    public List<Method> getMethods() {
        return methods;
    }
}
