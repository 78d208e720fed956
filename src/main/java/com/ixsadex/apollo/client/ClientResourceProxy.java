/*
 * Each call on a proxy from bound or balanced reaches invoke, which answers Object methods locally
 * and sends every other method through a jersey client proxy (the delegate) built for the target
 * URL. Bound proxies build their delegate once, on first call, and reuse it. Balanced proxies ask
 * the strategy for an instance on every call and build a new delegate for its URL. The volatile
 * url and delegate fields are the only state that changes after construction, and they are shared
 * by all threads using the proxy.
 */
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.error.RemoteException;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.curator.x.discovery.details.InstanceProvider;
import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceInstance;
import org.glassfish.jersey.client.proxy.WebResourceFactory;

/**
 * Client side of a resource interface: each call goes over HTTP (jersey-proxy-client) to the
 * resource at a URL, either a fixed one or one picked per call among the registered instances.
 * An error answer is thrown as the RESTError read from its body: as itself when the method
 * declares it, else wrapped in a {@link RemoteException}. A 204 answer returns null.
 */
public class ClientResourceProxy implements InvocationHandler {
    /**
     * Passed to every delegate, so no call sends cookies.
     */
    private static final List<Cookie> NO_COOKIES = Collections.emptyList();

    private final Class<?> resourceInterface;
    private final Client client;
    private final MultivaluedMap<String, Object> headers;
    private final MultivaluedMap<String, String> queryParams;
    private final String serviceName;
    private final InstanceProvider<ResourceDescriptor> instances;
    private final ProviderStrategy<ResourceDescriptor> strategy;
    /**
     * For a balanced proxy this is rewritten on each call, so getUrlFromProxyInstance reports the
     * instance last called.
     */
    private volatile String url;
    /**
     * Built lazily and used only by bound proxies; balanced proxies leave it null.
     */
    private volatile Object delegate;

    private ClientResourceProxy(Class<?> resourceInterface, Client client, MultivaluedMap<String, String> headers,
                                MultivaluedMap<String, String> queryParams, String url, String serviceName,
                                InstanceProvider<ResourceDescriptor> instances, ProviderStrategy<ResourceDescriptor> strategy) {
        this.resourceInterface = resourceInterface;
        this.client = client;
        // The headers go into a new map of Object values, the type WebResourceFactory takes; the
        // caller's map itself is not kept.
        this.headers = new MultivaluedHashMap<>();
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                this.headers.addAll(header.getKey(), header.getValue().toArray());
            }
        }
        this.queryParams = queryParams;
        this.url = url;
        this.serviceName = serviceName;
        this.instances = instances;
        this.strategy = strategy;
    }

    /**
     * A proxy calling the resource at {@code url} (the instance's URI spec, resource path included).
     */
    static <T> T bound(Class<T> resourceInterface, Client client, MultivaluedMap<String, String> headers,
                       MultivaluedMap<String, String> queryParams, String url) {
        return newProxy(resourceInterface, new ClientResourceProxy(resourceInterface, client, headers, queryParams, url, null, null, null));
    }

    /**
     * A proxy calling, per call, the instance the strategy picks among those currently registered.
     */
    static <T> T balanced(Class<T> resourceInterface, Client client, MultivaluedMap<String, String> headers, String serviceName,
                          InstanceProvider<ResourceDescriptor> instances, ProviderStrategy<ResourceDescriptor> strategy) {
        return newProxy(resourceInterface, new ClientResourceProxy(resourceInterface, client, headers, null, null, serviceName, instances, strategy));
    }

    private static <T> T newProxy(Class<T> resourceInterface, ClientResourceProxy handler) {
        return resourceInterface.cast(Proxy.newProxyInstance(resourceInterface.getClassLoader(), new Class<?>[]{resourceInterface}, handler));
    }

    /**
     * The URL of the resource behind a proxy made here (for a balanced proxy, the one last called),
     * or null for any other object.
     */
    public static String getUrlFromProxyInstance(Object proxy) {
        if (proxy != null && Proxy.isProxyClass(proxy.getClass())) {
            InvocationHandler handler = Proxy.getInvocationHandler(proxy);
            if (handler instanceof ClientResourceProxy) {
                return ((ClientResourceProxy) handler).url;
            }
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Object methods are not sent over HTTP: equals compares identity, hashCode is the
        // identity hash, and toString names the interface with its URL or service name.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return resourceInterface.getSimpleName() + " at " + (url != null ? url : serviceName);
            }
        }
        String target;
        Object resource;
        if (instances == null) {
            target = url;
            resource = delegate;
            if (resource == null) {
                resource = delegate = newDelegate(target);
            }
        } else {
            // Picked on every call, so successive calls may reach different instances and each
            // needs its own delegate.
            ServiceInstance<ResourceDescriptor> instance = strategy.getInstance(instances);
            if (instance == null) {
                RESTError error = new RESTError(Response.Status.SERVICE_UNAVAILABLE, Errors.General,
                        "No instance of service '" + serviceName + "' is registered");
                // There is no URL to report yet, so a RemoteException made here carries a null
                // target.
                throw declares(method, error) ? error : new RemoteException(null, error);
            }
            // The URL is stored before the call is sent, so it is set even if the call fails.
            target = url = instance.buildUriSpec();
            resource = newDelegate(target);
        }
        try {
            // Jersey's WebApplicationException for an error status arrives wrapped in
            // InvocationTargetException and is unwrapped below.
            return method.invoke(resource, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof WebApplicationException) {
                RESTError error = readError(((WebApplicationException) cause).getResponse(), target);
                throw declares(method, error) ? error : new RemoteException(target, error);
            }
            // Any other failure is rethrown unwrapped, so callers see the original exception
            // rather than the reflection wrapper.
            throw cause;
        }
    }

    private Object newDelegate(String target) {
        WebTarget webTarget = client.target(target);
        if (queryParams != null) {
            for (Map.Entry<String, List<String>> param : queryParams.entrySet()) {
                // Every value of each parameter is added, so each call through this delegate
                // carries them all.
                webTarget = webTarget.queryParam(param.getKey(), param.getValue().toArray());
            }
        }
        // The true flag makes jersey ignore the interface's class-level @Path, because the target
        // URL already ends with the resource path.
        return WebResourceFactory.newResource(resourceInterface, webTarget, true, headers, NO_COOKIES, new Form());
    }

    /**
     * True when any declared exception type is the error's class or a supertype of it; for
     * example, a method declaring Exception gets the RESTError itself.
     */
    private static boolean declares(Method method, Throwable error) {
        for (Class<?> type : method.getExceptionTypes()) {
            if (type.isInstance(error)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The RESTError of an error answer's JSON body; for any other body, a RESTError with the
     * answer's status.
     */
    private static RESTError readError(Response response, String target) {
        RESTError error = null;
        try {
            if (response.hasEntity()) {
                // Reading the entity fails on a body that is not a RESTError, such as HTML; the
                // catch below then lets the fallback build one.
                error = response.readEntity(RESTError.class);
            }
        } catch (RuntimeException e) {
            // not a RESTError body
        }
        if (error == null) {
            error = new RESTError();
        }
        // The generic type and details are filled in only when the body supplied neither; for
        // example, a 502 with an HTML body becomes General with "HTTP 502 from " and the target.
        if (error.getType() == null && error.getDetails() == null) {
            error.setType(Errors.General);
            error.setDetails("HTTP " + response.getStatus() + " from " + target);
        }
        // A status of 0 means the body did not give one, so the status of the HTTP answer is used.
        if (error.getHttpStatus() == 0) {
            error.setHttpStatus(response.getStatus());
        }
        return error;
    }
}
