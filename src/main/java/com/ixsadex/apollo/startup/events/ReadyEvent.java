package com.ixsadex.apollo.startup.events;

/**
 * Announces on the start-up EventBus that an instance is ready: it can be passed to the
 * {@link com.ixsadex.apollo.startup.WhenReady} methods of other objects for every type it is
 * assignable to. The dependency manager posts it when all @WhenReady methods of an object have
 * returned (or at once for an object without any); other code posts it for instances Guice does
 * not create, e.g. {@code eventBus.post(new ReadyEvent(defaultSolrClient))}.
 */
public class ReadyEvent {
    private final Object instance;

    public ReadyEvent(Object instance) {
        this.instance = instance;
    }

    public Object getInstance() {
        return instance;
    }
}
