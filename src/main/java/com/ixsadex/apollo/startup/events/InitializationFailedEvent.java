/*
 * Carries the object, the @WhenReady method that threw and the cause; EventBusDependencyManager
 * posts it from the worker thread that ran the method.
 */
package com.ixsadex.apollo.startup.events;

import java.lang.reflect.Method;

/**
 * Posted when a @WhenReady method throws. The object then never becomes ready.
 */
public class InitializationFailedEvent {
    private final Object object;
    private final Method method;
    private final Throwable cause;

    public InitializationFailedEvent(Object object, Method method, Throwable cause) {
        this.object = object;
        this.method = method;
        this.cause = cause;
    }

    public Object getObject() {
        return object;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * An exception thrown by the method itself arrives here unwrapped from
     * InvocationTargetException.
     */
    public Throwable getCause() {
        return cause;
    }
}
