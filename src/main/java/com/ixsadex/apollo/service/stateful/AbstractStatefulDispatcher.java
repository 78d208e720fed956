package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.util.AOPUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base method interceptor for {@link Stateful} methods.
 * This class wraps {@link Stateful} methods and lets subclasses dispatch them remotely,
 * falling back to local execution when that is not possible.
 */
public abstract class AbstractStatefulDispatcher implements MethodInterceptor {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractStatefulDispatcher.class);

    public static final String REMOTE_DISPATCH_HEADER = "fusion-remote-dispatch";

    /**
     * Marks a valid {@code null} result, since an {@link Optional} cannot hold {@code null}.
     */
    protected static final Object NULL_MARKER = new Object();

    protected final ClientComponent clientComponent;
    private final Timer remoteDispatchTimer;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final StatefulMessageDispatchPool dispatchPool;

    public AbstractStatefulDispatcher(ClientComponent clientComponent,
                                      CuratorComponent curatorComponent,
                                      MetricRegistry metricRegistry,
                                      StatefulMessageDispatchPool dispatchPool,
                                      HttpServletRequest request,
                                      HttpServletResponse response) {
        this.clientComponent = clientComponent;
        this.request = request;
        this.response = response;
        if (metricRegistry != null) {
            // The metric is named after the runtime subclass, so each concrete dispatcher gets its
            // own timer.
            this.remoteDispatchTimer =  metricRegistry.timer(MetricRegistry.name(getClass(), "remote.dispatch.timer"));
        } else {
            // Without a registry the timer still works but is not reported anywhere.
            this.remoteDispatchTimer = new Timer();
        }
        this.dispatchPool = dispatchPool;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // Requests that carry REMOTE_DISPATCH_HEADER set to "true" already came from another node,
        // because addHeaders marks every internal call that way. They always run locally here, so
        // a request is forwarded at most once and cannot bounce between nodes.
        if(!shouldDispatch(invocation)) {
            return invocation.proceed();
        }

        // Building the context can throw IllegalArgumentException. Any failure at this stage means
        // the method runs locally instead of the caller seeing an error.
        StatefulDispatchContext dispatchContext = null;
        try {
            dispatchContext = getDispatchContext(invocation);
        } catch (Exception e) {
            LOG.warn("Encountered an error when trying to perform remote dispatch, falling back to local", e);
            return invocation.proceed();
        }

        try {
            // Optional cannot hold null, so subclasses return NULL_MARKER for a genuine null
            // result. An absent Optional means "not handled", and the method then runs locally.
            Optional<Object> response = invokeMaybe(dispatchContext);
            if(response.isPresent()) {
                Object o = response.get();
                return o == NULL_MARKER ? null : o;
            }
        } catch (Exception e) {
            LOG.warn("Encountered an error when trying to perform remote dispatch, falling back to local", e);
        }
        // If invokeMaybe was unable to handle this request, just run the raw method. It runs
        // outside the try, so its own failure reaches the caller and it never runs twice.
        return invocation.proceed();
    }

    private boolean shouldDispatch(MethodInvocation invocation) {
        // Assumes the intercepted target is an HK2 or Guice AOP proxy. This sits outside invoke's try
        // blocks, so an IllegalArgumentException here propagates to the caller.
        Class<?> resourceClazz = AOPUtils.resolveActualClass(invocation.getThis());

        return invocation.getMethod().isAnnotationPresent(Stateful.class) &&
                resourceClazz.isAnnotationPresent(ServiceName.class) &&
                !"true".equals(request.getHeader(REMOTE_DISPATCH_HEADER));

    }

    /**
     * Repeats the checks in shouldDispatch so that subclasses calling it directly also get the
     * same preconditions, enforced as IllegalArgumentException.
     */
    protected final StatefulDispatchContext getDispatchContext(MethodInvocation invocation) {
        Class<?> resourceClass = AOPUtils.resolveActualClass(invocation.getThis());

        if (invocation.getMethod().isAnnotationPresent(Stateful.class)){
            Stateful statefulAnnot = invocation.getMethod().getAnnotation(Stateful.class);
            if (resourceClass.isAnnotationPresent(ServiceName.class)) {
                String serviceName = resourceClass.getAnnotation(ServiceName.class).value();
                return new StatefulDispatchContext(invocation,
                        resourceClass,
                        invocation.getMethod(),
                        statefulAnnot,
                        serviceName,
                        request,
                        response);
            } else {
                throw new IllegalArgumentException("The stateful dispatcher can only be used with @ServiceName resources");
            }
        } else {
            throw new IllegalArgumentException("The stateful dispatcher can only be used with @Stateful resource methods");
        }
    }
    protected abstract Optional<Object> invokeMaybe(StatefulDispatchContext dispatchContext) throws Exception;

    /**
     * Get the path parameter from the referenced method
     *
     * @param method The method to extract a path parameter from
     * @param stateful The stateful annotation associated with the method
     * @return The extracted path parameter
     */
    @VisibleForTesting
    protected String getPath(Method method, Stateful stateful) {
        String path;
        // An explicit Stateful#param always wins. Otherwise, for a method like
        // get(@PathParam("id") String id), the path becomes "id". The fallback applies only when
        // there is exactly one parameter carrying exactly one annotation. A second annotation on
        // that parameter disables it, and the method then fails below.
        if(stateful.param().isEmpty()) {
            // If it's a single parameter resource and that parameter is annotated with @PathParam, use that instead of the stateful annotation
            if (method.getParameterTypes().length == 1 && method.getParameterAnnotations()[0].length == 1) {
                Optional<PathParam> pathParam = getPathParam(method.getParameterAnnotations()[0]);
                path = pathParam.isPresent() ? pathParam.get().value() : stateful.param();
            } else {
                path = stateful.param();
            }
        } else {
            path = stateful.param();
        }

        // Reached with an empty string when there is no explicit param and no usable @PathParam.
        if(path.isEmpty()) {
            throw new IllegalArgumentException("Stateful#param must be a non-empty String");
        }
        return path;
    }

    /**
     * Extract the {@link PathParam} from an array of annotations. The
     * annotations should be taken from {@link Method#getParameterAnnotations()}
     *
     * @param annotations The annotations to extract a {@link PathParam} from
     * @return An {@link Optional} that is present if a {@link PathParam} was successfully extracted
     */
    @VisibleForTesting
    protected Optional<PathParam> getPathParam(Annotation[] annotations) {
        // Returns the first PathParam found; any later PathParam on the same parameter is ignored.
        for(Annotation annotation : annotations) {
            if(annotation instanceof PathParam) {
                return Optional.of((PathParam)annotation);
            }
        }
        return Optional.absent();
    }

    /**
     * Get the job type from a {@link Stateful} annotation
     *
     * @param statefulAnnot The annotation to extract from
     * @param serviceName The fallback service name to use if the type is not set on the annotation
     *
     * @return The annotation's type, or the service name if the type is empty
     */
    @VisibleForTesting
    protected static String getJobType(Stateful statefulAnnot, String serviceName) {
        String jobType;
        if (statefulAnnot.type().isEmpty()) {
            jobType = serviceName;
        } else{
            jobType = statefulAnnot.type();
        }
        return jobType;
    }

    /**
     * Extracts the job id from a stateful method
     *
     * @param method The method to operate on
     * @param methodInvocation The method invocation instance to get arguments from
     * @param statefulAnnot The stateful annotation associated with the method invocation
     * @return The job id, or {@code "_redirect"} if the annotation redirects all requests
     */
    @VisibleForTesting
    protected String getJobIdFromURL(Method method, MethodInvocation methodInvocation, Stateful statefulAnnot) {
        // With redirectAll, every call maps to the same fixed job id, so no path argument is
        // needed.
        if (statefulAnnot.redirectAll()) {
            return "_redirect";
        } else {
            String path = getPath(method, statefulAnnot);

            Object pathObj = null;

            // Look for method arguments where the associated PathParam uses the same path as the @Stateful annotation
            for (int i = 0; i < method.getParameterAnnotations().length; i++) {
                Annotation[] annotations = method.getParameterAnnotations()[i];
                Optional<PathParam> p = getPathParam(annotations);
                if (p.isPresent()) {
                    if (p.get().value().equals(path)) {
                        pathObj = methodInvocation.getArguments()[i];
                    }
                }
            }
            // A matching parameter whose argument is null is treated the same as having no
            // matching parameter.
            if (pathObj != null) {
                return pathObj.toString();
            } else {
                throw new IllegalArgumentException("Annotated resource method must have path segment matching the Stateful#param");
            }
        }
    }

    /**
     * Get a resource instance at a specific URL
     *
     * @param clz The class to make a resource instance of
     * @param jobResourceUri The URL to check for a remote resource instance at
     * @return An {@link Optional} that contains the resource instance, if found
     */
    protected Optional<Object> getServiceInstanceForJob(final Class clz, final String jobResourceUri) {
        // Marks the outgoing call as internal, so the receiving node executes it locally rather
        // than dispatching again.
        MultivaluedMap<String,String> headersIn = new MultivaluedHashMap<>();
        headersIn = this.addHeaders(headersIn);

        List list = clientComponent.getResourceFactory().newResources(clz, headersIn, new MultivaluedHashMap<String, String>(), new Predicate<ServiceInstance<ResourceDescriptor>>() {
            @Override
            public boolean apply(ServiceInstance<ResourceDescriptor> input) {
                // The instance is matched by exact string equality on its built URI spec, so any
                // difference in scheme, host, port or trailing path gives no match.
                return (input.buildUriSpec().equals(jobResourceUri));
            }
        });

        // When several instances match, only the first one the factory returns is used.
        if (list.isEmpty()) {
            return Optional.absent();
        } else {
            return Optional.of(list.get(0));
        }
    }

    /**
     * Add some relevant headers to a {@link MultivaluedMap}.
     * This is meant to be used for generating headers for an internal call.
     *
     * This will set {@link AbstractStatefulDispatcher#REMOTE_DISPATCH_HEADER} to true as well as set rest audit origin
     * to internal
     *
     * @param headers The map to set internal headers in
     * @return The same map, with the headers added
     */
    protected MultivaluedMap<String,String> addHeaders(MultivaluedMap<String,String> headers) {
        headers.add(REMOTE_DISPATCH_HEADER, "true");
        headers.add("fusion-audit-origin", "internal");
        return headers;
    }

    /**
     * Dispatch a {@link Stateful} method
     *
     * @param method The method to dispatch
     * @param serviceInstance The service instance to operate on
     * @param arguments The method arguments
     * @return A future that contains the remote invocation result
     */
    protected Future<Object> dispatchRemotely(final Method method,  final Object serviceInstance, Object[] arguments) {
        // Runs on the shared dispatch pool; the caller decides how long to wait on the returned
        // Future.
        return dispatchPool.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The timer measures only the invocation itself, not the time spent queued in the
                // pool. Exceptions thrown by the target arrive wrapped in
                // InvocationTargetException, and through Future.get they surface as
                // ExecutionException.
                try (final Timer.Context timerContext = remoteDispatchTimer.time()) {
                    return method.invoke(serviceInstance, arguments);
                }
            }
        });
    }

    /**
     * Get the corresponding method on an interface
     *
     * @param resourceInterface The interface to get a method from
     * @param method The method to look up
     * @return The corresponding method on {@code resourceInterface}
     * @throws NoSuchMethodException When the method corresponding to {@code method} cannot be found
     */
    protected Method getMethod(Class<?> resourceInterface, Method method) throws NoSuchMethodException {
        try {
            // Matches by name and exact parameter types, and finds public methods only, including
            // inherited ones.
            return resourceInterface.getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            LOG.error("Error finding method '" + method.getName() +"' on class '" + resourceInterface.getCanonicalName() +"': " + e.getMessage());
            throw e;
        }
    }

    /**
     * Get the service (resource) interface implemented by a resource class.
     *
     * @param resourceClass Class to get the service interface for
     * @return The service interface, or {@code resourceClass} itself if none is found
     */
    protected Class<?> getResourceInterface(Class<?> resourceClass) {
        // Only interfaces the class declares directly are checked, not those of its superclasses.
        // The first one annotated with ServiceName is returned.
        for (Class<?> iface : resourceClass.getInterfaces()) {
            // If the iface has a service name annotation then it likely represents the service interface
            if (iface.isAnnotationPresent(ServiceName.class)) {
                LOG.debug("Returning " + iface.getSimpleName() +" as the interface for " + resourceClass.getSimpleName());
                return iface;
            }
        }
        LOG.warn("Could not find a service interface for class " + resourceClass.getCanonicalName());
        // Falling back to the class itself means a later getMethod call looks up the method on the
        // implementation class instead.
        return resourceClass;
    }


    /**
     * Context for a {@link Stateful} dispatch - allows us to instantiate all the conveniently accessible objects once
     */
    protected static class StatefulDispatchContext {
        private final MethodInvocation methodInvocation;
        private final Class<?> resourceClass;
        private final Method method;
        private final Stateful statefulAnnot;
        private final String serviceName;
        private final HttpServletRequest request;
        private final HttpServletResponse response;

        public StatefulDispatchContext(MethodInvocation methodInvocation, Class<?> resourceClass, Method method, Stateful statefulAnnot, String serviceName, HttpServletRequest request, HttpServletResponse response) {
            this.methodInvocation = methodInvocation;
            this.resourceClass = resourceClass;
            this.method = method;
            this.statefulAnnot = statefulAnnot;
            this.serviceName = serviceName;
            this.request = request;
            this.response = response;
        }

        public MethodInvocation getMethodInvocation() {
            return methodInvocation;
        }

        public Class<?> getResourceClass() {
            return resourceClass;
        }

        public Method getMethod() {
            return method;
        }

        public Stateful getStatefulAnnot() {
            return statefulAnnot;
        }

        public String getServiceName() {
            return serviceName;
        }

        public HttpServletRequest getRequest() {
            return request;
        }

        public HttpServletResponse getResponse() {
            return response;
        }
    }
}
