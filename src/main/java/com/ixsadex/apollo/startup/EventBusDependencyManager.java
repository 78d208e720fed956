/*
 * Two bus subscriptions feed one table guarded by this object's lock: onDependenciesFound records
 * a Call per announced method plus a per-object countdown, and onReady records an instance and may
 * adopt it as the resource source. After either update every waiting call is rescanned, and those
 * whose arguments can now be filled start on a daemon thread pool. Each return counts its object
 * down; at zero a ReadyEvent is posted, and once onReady receives it, calls waiting on that object
 * can start. Client-resource requests run after the lock is released.
 */
package com.ixsadex.apollo.startup;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.startup.events.DependenciesFoundEvent;
import com.ixsadex.apollo.startup.events.InitializationFailedEvent;
import com.ixsadex.apollo.startup.events.ReadyEvent;

import java.io.Closeable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each {@link WhenReady} method announced by the finder once every parameter type has a ready
 * instance (the first ready instance assignable to it), on its own threads, never on the bus's.
 * An object becomes ready, and a {@link ReadyEvent} is posted for it, once all its @WhenReady
 * methods have returned. A method that throws is logged and posts an
 * {@link InitializationFailedEvent}; its object never becomes ready.
 * <p>
 * Client-resource parameters (interfaces carrying {@link ServiceName}) are asked for from the
 * first ready object that has a method {@code onResourceAvailable(Class, callback interface)}
 * (ClientComponent); the proxy handed to the callback is announced ready. The method is found by
 * reflection, so this class does not depend on ClientComponent.
 */
public class EventBusDependencyManager implements DependencyManager, Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(EventBusDependencyManager.class);
    private static final String RESOURCE_HOOK = "onResourceAvailable";

    private final EventBus eventBus;
    private final ExecutorService executor = Executors.newCachedThreadPool(
        new ThreadFactoryBuilder().setNameFormat("when-ready-%d").setDaemon(true).build());

    // guarded by this
    private final Map<Class<?>, Object> ready = new LinkedHashMap<>();
    /**
     * Identity-based, so two equal but distinct objects both register, while a repeated
     * announcement of one object is ignored.
     */
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /**
     * Calls of each object that have not yet returned; the entry is dropped at zero, and a failed
     * call never counts down.
     */
    private final Map<Object, Integer> remaining = new IdentityHashMap<>();
    /**
     * Keyed by Call.key in insertion order, which sets both the scan order and getDependencyMap's
     * order; entries leave only on return.
     */
    private final Map<String, Call> calls = new LinkedHashMap<>();
    /**
     * Each client-resource type is asked for at most once, even if no proxy ever arrives.
     */
    private final Set<Class<?>> requested = new HashSet<>();
    private boolean closed;

    /**
     * Written under the lock in onReady but read by requestClientResources after the lock is
     * released; set at most once, since onReady assigns it only while null.
     */
    private volatile Object resourceSource;
    private volatile Method resourceHook;

    public EventBusDependencyManager(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Subscribe
    public void onDependenciesFound(DependenciesFoundEvent event) {
        List<Class<?>> toRequest;
        synchronized (this) {
            Object object = event.getObject();
            if (!registered.add(object)) {
                return;
            }
            remaining.put(object, event.getMethods().size());
            for (Method method : event.getMethods()) {
                Call call = new Call(object, method);
                calls.put(call.key, call);
            }
            toRequest = startSatisfiedCalls();
        }
        requestClientResources(toRequest);
    }

    @Subscribe
    public void onReady(ReadyEvent event) {
        List<Class<?>> toRequest;
        synchronized (this) {
            Object instance = event.getInstance();
            // The table is keyed by concrete class, so a second instance of a class already ready
            // is dropped and never passed to any call.
            if (ready.containsKey(instance.getClass())) {
                return;
            }
            // Insertion order matters: readyInstance returns the first ready instance assignable
            // to a type, so if A and then B both implement an interface, parameters of that
            // interface get A.
            ready.put(instance.getClass(), instance);
            // The source is set before the rescan below, so calls that waited on client resources
            // before any source existed are asked for in this same pass.
            if (resourceSource == null) {
                Method hook = findResourceHook(instance.getClass());
                if (hook != null) {
                    resourceHook = hook;
                    resourceSource = instance;
                }
            }
            toRequest = startSatisfiedCalls();
        }
        requestClientResources(toRequest);
    }

    @Override
    public synchronized boolean dependenciesSatisfied() {
        return calls.isEmpty();
    }

    @Override
    public synchronized Map<String, Set<Class<?>>> getDependencyMap() {
        Map<String, Set<Class<?>>> map = new LinkedHashMap<>();
        for (Call call : calls.values()) {
            // A set, so a type repeated in the signature is listed once; a call whose arguments
            // were all found shows an empty set.
            Set<Class<?>> unmet = new LinkedHashSet<>();
            for (Class<?> type : call.method.getParameterTypes()) {
                if (readyInstance(type) == null) {
                    unmet.add(type);
                }
            }
            map.put(call.key, unmet);
        }
        return map;
    }

    @Override
    public synchronized void close() {
        // Calls scanned after this are left unstarted; shutdownNow interrupts the threads of
        // running calls.
        closed = true;
        executor.shutdownNow();
    }

    /**
     * Starts every waiting call whose parameters all have ready instances; returns the
     * client-resource types to ask the resource source for.
     */
    private List<Class<?>> startSatisfiedCalls() {
        List<Class<?>> toRequest = new ArrayList<>();
        for (Call call : calls.values()) {
            if (call.started) {
                continue;
            }
            Class<?>[] types = call.method.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean satisfied = true;
            for (int i = 0; i < types.length; i++) {
                args[i] = readyInstance(types[i]);
                if (args[i] == null) {
                    satisfied = false;
                    // The && order matters: requested.add runs only once a source exists, so types
                    // met earlier stay unmarked and are asked for when the source appears.
                    if (resourceSource != null && types[i].isInterface()
                        && types[i].isAnnotationPresent(ServiceName.class) && requested.add(types[i])) {
                        toRequest.add(types[i]);
                    }
                }
            }
            if (satisfied && !closed) {
                call.started = true;
                executor.execute(new Invocation(call, args));
            }
        }
        return toRequest;
    }

    /**
     * Linear scan in readiness order; a primitive parameter type never matches, since
     * Class.isInstance is false for primitives.
     */
    private Object readyInstance(Class<?> type) {
        for (Object instance : ready.values()) {
            if (type.isInstance(instance)) {
                return instance;
            }
        }
        return null;
    }

    private static Method findResourceHook(Class<?> type) {
        // getMethods includes inherited public methods in no fixed order, so if several overloads
        // fit, any one may be chosen.
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (method.getName().equals(RESOURCE_HOOK) && params.length == 2
                && params[0] == Class.class && params[1].isInterface()) {
                return method;
            }
        }
        return null;
    }

    private void requestClientResources(List<Class<?>> types) {
        for (final Class<?> type : types) {
            Class<?> callbackType = resourceHook.getParameterTypes()[1];
            Object callback = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[] {callbackType}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getDeclaringClass() == Object.class) {
                        if (method.getName().equals("equals")) {
                            return proxy == args[0];
                        }
                        if (method.getName().equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        }
                        return "ready callback for " + type.getName();
                    }
                    // Any other call whose single argument is an instance of the requested type
                    // announces that argument ready; all other calls are ignored.
                    if (args != null && args.length == 1 && type.isInstance(args[0])) {
                        eventBus.post(new ReadyEvent(args[0]));
                    }
                    return null;
                }
            });
            // A failed request is only logged; the type stays in requested, so calls needing it
            // keep waiting.
            try {
                resourceHook.invoke(resourceSource, type, callback);
            } catch (Exception e) {
                LOG.error("Could not ask " + resourceSource + " for " + type.getName(), e);
            }
        }
    }

    private void returned(Call call) {
        boolean objectReady;
        synchronized (this) {
            calls.remove(call.key);
            // Example: an object with three methods counts 3, 2, 1, 0, and only the third return
            // posts its ReadyEvent.
            int left = remaining.get(call.object) - 1;
            objectReady = left == 0;
            if (objectReady) {
                remaining.remove(call.object);
            } else {
                remaining.put(call.object, left);
            }
        }
        if (objectReady) {
            eventBus.post(new ReadyEvent(call.object));
        }
    }

    /**
     * The call keeps its entry with started set, so it is never retried, its object never reaches
     * zero and dependenciesSatisfied stays false.
     */
    private void failed(Call call, Throwable cause) {
        LOG.error("@WhenReady method " + call.key + " failed", cause);
        eventBus.post(new InitializationFailedEvent(call.object, call.method, cause));
    }

    private static class Call {
        final Object object;
        final Method method;
        final String key;
        boolean started;

        Call(Object object, Method method) {
            this.object = object;
            this.method = method;
            StringBuilder key = new StringBuilder(object.getClass().getName()).append('@')
                .append(Integer.toHexString(System.identityHashCode(object))).append('.').append(method.getName()).append('(');
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                key.append(i == 0 ? "" : ", ").append(types[i].getSimpleName());
            }
            this.key = key.append(')').toString();
        }
    }

    private class Invocation implements Runnable {
        private final Call call;
        private final Object[] args;

        Invocation(Call call, Object[] args) {
            this.call = call;
            this.args = args;
        }

        @Override
        public void run() {
            try {
                // Needed when a public method is declared in a non-public class, which reflection
                // would otherwise refuse to invoke.
                call.method.setAccessible(true);
                call.method.invoke(call.object, args);
            } catch (InvocationTargetException e) {
                failed(call, e.getCause());
                return;
            } catch (Exception e) {
                failed(call, e);
                return;
            }
            returned(call);
        }
    }
}
