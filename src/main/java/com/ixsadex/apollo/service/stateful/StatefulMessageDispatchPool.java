package com.ixsadex.apollo.service.stateful;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ExecutorComponent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

/**
 * The threads on which @Stateful calls are sent to other nodes. Each call blocks on HTTP, so the
 * pool grows with the calls in flight and lets idle threads go.
 */
@Singleton
public class StatefulMessageDispatchPool {
    private final ExecutorService executor;

    @Inject
    public StatefulMessageDispatchPool(ExecutorComponent executorComponent) {
        this.executor = executorComponent.newCachedThreadPool("stateful-dispatch-%d");
    }

    public Future<Object> submit(Callable<Object> call) {
        return executor.submit(call);
    }

    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }
}
