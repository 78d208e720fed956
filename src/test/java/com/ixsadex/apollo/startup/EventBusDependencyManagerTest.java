/*
 * Tests the @WhenReady dependency manager as the service wires it: a Governator injector built
 * with applyWhenReadyBinder supplies the EventBus and the EventBusDependencyManager. An injected
 * object whose @WhenReady methods take parameters waits until an instance of each parameter type
 * is ready. Then its methods run and a ReadyEvent for it is posted, which Seen records. The tests
 * create objects in reverse dependency order to show the waiting, check which inherited annotated
 * methods run, and show that a failure posts InitializationFailedEvent and leaves its dependents
 * pending. They also show readiness coming from a posted event and from a client-style
 * onResourceAvailable callback.
 */
package com.ixsadex.apollo.startup;

import static org.junit.Assert.*;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.service.ApolloGuiceContextListener;
import com.ixsadex.apollo.startup.events.InitializationFailedEvent;
import com.ixsadex.apollo.startup.events.ReadyEvent;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;
import com.netflix.governator.guice.LifecycleInjector;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Bus, finder and manager as the service wires them: through ApolloGuiceContextListener.applyWhenReadyBinder. */
public class EventBusDependencyManagerTest {
    private final Seen seen = new Seen();
    private Injector injector;
    private EventBusDependencyManager manager;
    private EventBus bus;

    @Before
    public void setUp() {
        // A fresh injector per test, so no dependency state carries over between tests.
        injector = LifecycleInjector.builder().withBootstrapModule(new BootstrapModule() {
            @Override
            public void configure(BootstrapBinder binder) {
                ApolloGuiceContextListener.applyWhenReadyBinder(binder);
            }
        }).build().createInjector();
        bus = injector.getInstance(EventBus.class);
        manager = (EventBusDependencyManager) injector.getInstance(DependencyManager.class);
        bus.register(seen);
    }

    /** Closes the manager and shuts the bus's pool down, as the service does when it gives up. */
    @After
    public void tearDown() {
        CloseableRegistry.closeAll();
    }

    public static class Seen {
        /**
         * An identity set, so readiness is tracked per instance, not per equals.
         */
        final Set<Object> ready = Sets.newIdentityHashSet();
        final BlockingQueue<InitializationFailedEvent> failed = new ArrayBlockingQueue<>(10);

        @Subscribe
        public synchronized void ready(ReadyEvent e) {
            ready.add(e.getInstance());
            notifyAll();
        }

        @Subscribe
        public void failed(InitializationFailedEvent e) {
            failed.add(e);
        }

        /**
         * Waits up to 5 s, rechecking every 100 ms, then fails naming the object if it never
         * became ready.
         */
        synchronized void awaitReady(Object o) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (!ready.contains(o) && System.currentTimeMillis() < end) {
                wait(100);
            }
            assertTrue(o + " ready", ready.contains(o));
        }
    }

    public static class A {}

    public static class B {
        volatile A a;
        volatile boolean onBusThread;

        @WhenReady
        public void init(A a) {
            this.a = a;
            // The test expects false: init must not run on a ForkJoinWorkerThread.
            onBusThread = Thread.currentThread() instanceof ForkJoinWorkerThread;
        }
    }

    public static class C {
        volatile B b;
        volatile A aOfB;

        @WhenReady
        public void init(B b) {
            this.b = b;
            // Reads b.a at once, so the test can tell whether B's init had finished before C's
            // began.
            aOfB = b.a;
        }
    }

    @Test
    public void runsEachMethodWhenItsParametersAreReady() throws Exception {
        // Created C, then B, then A: C waits for B and B for A, so nothing runs until A exists.
        C c = injector.getInstance(C.class);
        B b = injector.getInstance(B.class);
        A a = injector.getInstance(A.class);
        seen.awaitReady(a);
        seen.awaitReady(c);
        assertSame(b, c.b);
        assertSame(a, c.aOfB);
        assertFalse(b.onBusThread);
        assertTrue(manager.dependenciesSatisfied());
    }

    public static class Base {
        final List<String> calls = Collections.synchronizedList(new java.util.ArrayList<String>());

        @WhenReady
        public void init(A a) {
            calls.add("Base.init");
        }

        @WhenReady
        public void start(A a) {
            calls.add("Base.start");
        }
    }

    public static class Sub extends Base {
        /**
         * An overload with an extra parameter; the test expects it to replace Base.init(A) rather
         * than run beside it.
         */
        @WhenReady
        public void init(A a, B b) {
            calls.add("Sub.init");
        }

        @Override
        @WhenReady
        public void start(A a) {
            calls.add("Sub.start");
        }
    }

    @Test
    public void subclassOverloadReplacesInheritedMethodAndOverrideRunsOnce() throws Exception {
        injector.getInstance(A.class);
        injector.getInstance(B.class);
        Sub sub = injector.getInstance(Sub.class);
        seen.awaitReady(sub);
        // Two calls: Sub.init and Sub.start once each, and neither Base method.
        assertEquals(2, sub.calls.size());
        assertEquals(ImmutableSet.of("Sub.init", "Sub.start"), new HashSet<>(sub.calls));
    }

    public static class Bad {
        @WhenReady
        public void init(A a) {
            throw new IllegalStateException("boom");
        }
    }

    public static class AfterBad {
        @WhenReady
        public void init(Bad bad) {
        }
    }

    @Test
    public void failingMethodPostsEventAndLeavesWaitersPending() throws Exception {
        // AfterBad waits for Bad, whose init will throw.
        injector.getInstance(AfterBad.class);
        Bad bad = injector.getInstance(Bad.class);
        injector.getInstance(A.class);
        // poll returns null after 5 s, and the next line then throws NullPointerException.
        InitializationFailedEvent e = seen.failed.poll(5, TimeUnit.SECONDS);
        assertSame(bad, e.getObject());
        assertEquals("boom", e.getCause().getMessage());
        assertFalse(manager.dependenciesSatisfied());
        // Busy-polls the dependency map for up to 5 s, matching on keys that start with the
        // waiting class's name.
        long end = System.currentTimeMillis() + 5000;
        Set<Class<?>> waitsFor = null;
        while (waitsFor == null && System.currentTimeMillis() < end) {
            for (Map.Entry<String, Set<Class<?>>> entry : manager.getDependencyMap().entrySet()) {
                if (entry.getKey().startsWith(AfterBad.class.getName())) {
                    waitsFor = entry.getValue();
                }
            }
        }
        // AfterBad stays pending on Bad, which never becomes ready after its init failed.
        assertEquals(Collections.singleton(Bad.class), waitsFor);
    }

    public static class Marker {}

    @ServiceName("things")
    public interface Things {}

    public interface Callback<T> {
        void available(T resource);
    }

    /** Has the shape of ClientComponent.onResourceAvailable. */
    public static class Clients {
        /**
         * One fixed instance handed to every callback, so the test can compare by identity.
         */
        static final Things THINGS = new Things() {};

        /**
         * The unchecked cast returns THINGS for any requested type.
         */
        @SuppressWarnings("unchecked")
        public <T> void onResourceAvailable(Class<T> type, Callback<T> callback) {
            callback.available((T) THINGS);
        }
    }

    public static class Needs {
        volatile Marker marker;
        volatile Things things;

        @WhenReady
        public void init(Marker marker, Things things) {
            this.marker = marker;
            this.things = things;
        }
    }

    @Test
    public void announcedInstanceAndClientResourceSatisfyWaiter() throws Exception {
        Needs needs = injector.getInstance(Needs.class);
        Marker marker = new Marker();
        // Posting a ReadyEvent directly announces an instance the injector never created.
        bus.post(new ReadyEvent(marker));
        // Creating Clients gives the manager an onResourceAvailable that supplies Things, a
        // @ServiceName interface.
        injector.getInstance(Clients.class);
        seen.awaitReady(needs);
        assertSame(marker, needs.marker);
        assertSame(Clients.THINGS, needs.things);
    }
}
