package com.ixsadex.apollo.startup;

import com.google.common.eventbus.EventBus;
import com.ixsadex.apollo.startup.events.DependenciesFoundEvent;
import com.ixsadex.apollo.startup.events.ReadyEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the public {@link WhenReady} methods of registered objects, inherited ones included, and
 * announces them on the bus: a {@link DependenciesFoundEvent} for an object that has some, a
 * {@link ReadyEvent} for one that has none. May be called on any thread.
 */
public class AnnotatedDependencyFinder {
    private final EventBus eventBus;

    public AnnotatedDependencyFinder(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void register(Object object) {
        List<Method> methods = findWhenReadyMethods(object.getClass());
        if (methods.isEmpty()) {
            eventBus.post(new ReadyEvent(object));
        } else {
            eventBus.post(new DependenciesFoundEvent(object, methods));
        }
    }

    /**
     * getMethods() lists an overridden method once. An inherited @WhenReady method is skipped
     * when a subclass declares a @WhenReady method of the same name: the subclass's method is
     * meant to call it (see AbstractDefaultScheduleRegistrar).
     */
    static List<Method> findWhenReadyMethods(Class<?> type) {
        List<Method> annotated = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(WhenReady.class) && !method.isBridge()) {
                annotated.add(method);
            }
        }
        List<Method> methods = new ArrayList<>();
        for (Method method : annotated) {
            if (!redeclaredBelow(method, annotated)) {
                methods.add(method);
            }
        }
        return methods;
    }

    private static boolean redeclaredBelow(Method method, List<Method> annotated) {
        Class<?> declaring = method.getDeclaringClass();
        for (Method other : annotated) {
            if (other.getName().equals(method.getName())
                && other.getDeclaringClass() != declaring
                && declaring.isAssignableFrom(other.getDeclaringClass())) {
                return true;
            }
        }
        return false;
    }
}
