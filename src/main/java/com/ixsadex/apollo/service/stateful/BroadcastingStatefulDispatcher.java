/*
 * Broadcasts a call to a collectAll stateful resource method to every other registered instance of
 * the resource, runs it locally as well, and merges all results into one. invokeMaybe issues the
 * remote calls through buildRemoteCalls and then runs the local invocation. It collects each
 * remote result or failure as a RemoteResponse under one shared 30-second budget and hands them to
 * combineResponses. That method picks the highest status with combineStatuses and folds the
 * entities together with combineEntities, which uses combine for data and combineError for
 * failures. Errors are parked until a Combinable entity exists to take them, and the merged
 * headers go back onto the servlet response.
 */
package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.ClientResourceProxy;
import com.ixsadex.apollo.common.Combinable;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.error.RemoteException;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastingStatefulDispatcher extends AbstractStatefulDispatcher {
  private static final Logger LOG = LoggerFactory.getLogger(BroadcastingStatefulDispatcher.class);
  /**
   * Request header names left out when copying headers for the remote calls; the check is an
   * exact, case-sensitive set lookup on the name as the servlet container reports it.
   */
  final Set<String> headersToIgnore = Sets.newHashSet(new String[]{"Host", "Expect", "Content-Length"});

  private final ServiceInstanceFactory serviceInstanceFactory;
  private final Meter collectAllRequestMeter;

  @Inject
  public BroadcastingStatefulDispatcher(ClientComponent clientComponent, MetricRegistry metricRegistry, ServiceInstanceFactory serviceInstanceFactory,
                                        CuratorComponent curatorComponent, StatefulMessageDispatchPool dispatcher, HttpServletRequest request, HttpServletResponse response) {
    super(clientComponent, curatorComponent, metricRegistry, dispatcher, request, response);
    this.serviceInstanceFactory = serviceInstanceFactory;
    // Without a registry a standalone Meter is used, so mark() still works but its count is not
    // published anywhere.
    if (metricRegistry != null) {
      collectAllRequestMeter = metricRegistry.meter(MetricRegistry.name(getClass(), "collectAll.request.meter"));
    } else {
      collectAllRequestMeter = new Meter();
    }
  }

  @Override
  public Optional<Object> invokeMaybe(StatefulDispatchContext dispatchContext) throws Exception {
    // A request carrying this header set to "true" is not broadcast again: it only marks the meter
    // and returns absent, the same value both dispatchers return where they log a local dispatch.
    if ("true".equals(dispatchContext.getRequest().getHeader("fusion-remote-dispatch"))) {
      LOG.trace("Got a collectAll that was sent from someone else. Just dispatching locally");
      collectAllRequestMeter.mark();
      return Optional.absent();
    }
    final String localResourceURI = serviceInstanceFactory.getUri(dispatchContext.getResourceClass());

    Class iface = getResourceInterface(dispatchContext.getResourceClass());
    // Excludes the instance whose URI spec equals this node's resource URI, because this node's
    // answer comes from the local invocation below rather than from a remote call.
    Predicate<ServiceInstance<ResourceDescriptor>> everyoneButMeFilter = new Predicate<ServiceInstance<ResourceDescriptor>>() {

      @Override
      public boolean apply(ServiceInstance<ResourceDescriptor> input) {
        return !input.buildUriSpec().equals(localResourceURI);
      }
    };
    // One client proxy per remaining instance, each built from the copied request headers with an
    // empty query parameter map.
    List<?> otherServiceInstances =
        clientComponent.getResourceFactory().newResources(iface, addHeaders(getHeaders(dispatchContext.getRequest())), new MultivaluedHashMap<String, String>(),
            everyoneButMeFilter);
    // The remote calls are issued before the local invocation proceeds; the interface method is
    // looked up so the proxies get the same arguments as the local call.
    List<RemoteCall> futures = buildRemoteCalls(otherServiceInstances, getMethod(iface, dispatchContext.getMethod()), dispatchContext.getMethodInvocation().getArguments());
    List<RemoteResponse> remoteResponses = new ArrayList<>(futures.size());
    Object localEntity = null;
    try {
      // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps checked
      // ones in a RuntimeException, so a local failure ends the call before any remote result is
      // read.
      localEntity = dispatchContext.getMethodInvocation().proceed();
    } catch (Throwable throwable) {
      Throwables.propagate(throwable);
    }
    // Headers already set on the servlet response are copied onto the local response; they are
    // kept only when combineResponses returns the local response as it is, which happens when
    // there are no remote responses.
    Response.ResponseBuilder builder = Response.ok(localEntity);
    for (String headerName : dispatchContext.getResponse().getHeaderNames()) {
      for (String headerValue : dispatchContext.getResponse().getHeaders(headerName)) {
        builder.header(headerName, headerValue);
      }
    }
    Response localResponse = builder.build();

    long start, timeout, remainingTimeout;
    start = System.currentTimeMillis();
    // The 30-second budget is shared by all futures, not given to each: if the first call takes 12
    // s, the second may wait at most 18 s. Once the budget is used up the wait is clamped to 1 ms,
    // so each remaining future still gets one short check instead of a non-positive wait.
    timeout = TimeUnit.SECONDS.toMillis(30);
    for (RemoteCall remoteCall : futures) {
      try {

        remainingTimeout = timeout - (System.currentTimeMillis() - start);

        if (remainingTimeout <= 0) {
          remainingTimeout = 1;
        }
        // A timed-out, failed or interrupted call still yields a RemoteResponse that carries the
        // throwable, so its status and error take part in the merge.
        remoteResponses.add(new RemoteResponse(remoteCall.service, remoteCall.future.get(remainingTimeout, TimeUnit.MILLISECONDS)));
      } catch (TimeoutException e) {
        LOG.warn("Timed out waiting for a response from " + ClientResourceProxy.getUrlFromProxyInstance(remoteCall.service) + ". Excluding it.");
        remoteResponses.add(new RemoteResponse(remoteCall.service, e));
      } catch (ExecutionException e) {
        LOG.warn("Error receiving result from " + ClientResourceProxy.getUrlFromProxyInstance(remoteCall.service) + ". It's result will be excluded. Error was: " + e
            .getMessage(), e);
        remoteResponses.add(new RemoteResponse(remoteCall.service, e));
      } catch (InterruptedException e) {
        LOG.warn("Interrupted while waiting for a response from " + ClientResourceProxy.getUrlFromProxyInstance(remoteCall.service) + ". Excluding it.");
        remoteResponses.add(new RemoteResponse(remoteCall.service, e));
      }
    }

    Response response = combineResponses(localResponse, remoteResponses);
    LOG.trace(" Combined response from {} servers: {}", remoteResponses.size(), remoteResponses);
    for (Map.Entry<String, List<Object>> entry : response.getHeaders().entrySet()) {
      // the first value replaces what the response holds, the others are added beside it
      dispatchContext.getResponse().setHeader(entry.getKey(), entry.getValue().get(0).toString());
      for (Object value : entry.getValue().subList(1, entry.getValue().size())) {
        dispatchContext.getResponse().addHeader(entry.getKey(), value.toString());
      }
    }
    Object entity = response.getEntity();
    if (entity == null) {
      // A null merged entity becomes NULL_MARKER so the caller can tell a handled call with no
      // result apart from absent.
      return Optional.of(NULL_MARKER);
    } else {
      return Optional.fromNullable(response.getEntity());
    }
  }

  /**
   * Starts one remote dispatch per proxy and pairs each future with its proxy, keeping the order
   * of the proxy list.
   */
  private List<RemoteCall> buildRemoteCalls(final List<?> otherServiceInstances, final Method method, final Object[] arguments) {
    final List<RemoteCall> calls = new ArrayList<>(otherServiceInstances.size());
    for (Object otherServiceInstance : otherServiceInstances) {
      Future<Object> future = dispatchRemotely(method, otherServiceInstance, arguments);
      calls.add(new RemoteCall(future, otherServiceInstance));
    }
    return calls;
  }


  /**
   * Copies request headers for forwarding. A multipart Content-Type is cut back to its media type,
   * e.g. "multipart/form-data; boundary=x" becomes "multipart/form-data". A value containing
   * "boundary" but no ';' is copied unchanged.
   */
  private MultivaluedMap<String, String> getHeaders(HttpServletRequest request) {
    MultivaluedMap<String, String> map = new MultivaluedHashMap<>(8);
    Enumeration<String> keyEnum = request.getHeaderNames();
    while (keyEnum.hasMoreElements()) {
      String headerKey = keyEnum.nextElement();
      Enumeration<String> valueEnum = request.getHeaders(headerKey);
      if (headersToIgnore.contains(headerKey)) {
        continue;
      }
      while (valueEnum.hasMoreElements()) {
        String headerValue = valueEnum.nextElement();
        if (headerKey.equalsIgnoreCase("Content-Type") && headerValue.contains("boundary") && headerValue.indexOf(';') >= 0) {
          map.add(headerKey, headerValue.substring(0, headerValue.indexOf(';')));
        } else {
          map.add(headerKey, headerValue);
        }
      }
    }
    return map;
  }

  @SuppressWarnings("unchecked")
  private Response combineResponses(Response localResponse, List<RemoteResponse> localAndRemoteResponses) {
    // With no peers the local response is returned as built, keeping its copied headers and its
    // 200 status.
    if (localAndRemoteResponses.isEmpty()) {
      return localResponse;
    }

    List<Integer> statuses = new ArrayList<>(localAndRemoteResponses.size() + 1);
    // The local invocation always counts as 200, since a local failure was already thrown in
    // invokeMaybe.
    statuses.add(200);
    for (RemoteResponse response : localAndRemoteResponses) {
      if (response == null) {
        statuses.add(500);
      } else {
        statuses.add(response.getStatus());
      }
    }
    LOG.debug(" - status codes were " + statuses);

    Response.StatusType statusType = combineStatuses(statuses);
    Object combinedEntity = combineEntities(localResponse, localAndRemoteResponses);
    if ( combinedEntity == null) {
      return Response.status(statusType).build();
    } else {
      return Response.status(statusType).entity(combinedEntity).build();
    }
  }

  /**
   * Returns the highest numeric status code: the tree set sorts in descending order and drops
   * duplicates, so first() is the maximum; for 200, 503 and 404 the result is 503. An empty list
   * would make first() throw NoSuchElementException, which combineResponses avoids by always
   * adding 200.
   */
  @VisibleForTesting
  protected Response.StatusType combineStatuses(List<Integer> statusCodes) {

    SortedSet<Integer> statuses = Sets.newTreeSet(new Comparator<Integer>() {
      @Override
      public int compare(Integer o1, Integer o2) {
        return o2.compareTo(o1);
      }
    });
    statuses.addAll(statusCodes);
    return StatusHelper.fromStatusCode(statuses.first());
  }

  /**
   * Folds the remote results into the local entity in list order. Responses with an exception go
   * through combineError. 204 responses, which RemoteResponse assigns when a peer returned null,
   * are skipped. Other entities are merged with combine, and a failure while doing so is treated
   * as that peer's error.
   */
  @VisibleForTesting
  @SuppressWarnings("unchecked")
  protected Object combineEntities(Response localResponse, Iterable<RemoteResponse> localAndRemoteResponses) {
    Object prev = localResponse.getEntity();
    List<Throwable> unhandledErrors = new ArrayList<>();
    for (RemoteResponse response : localAndRemoteResponses) {
      if (response.getRemoteException() != null) {
        prev = combineError(prev, unhandledErrors, response.getUrl(), response.getRemoteException());
      } else {
        if (Response.Status.NO_CONTENT.getStatusCode() == response.getStatus()) {
          continue;
        }
        try {
          Object entity = response.getClientResponse();
          if (entity != null) {
            prev = combine(prev, entity);
          }
        } catch (Exception e) {
          LOG.error("Error while extracting response from " + response.getUrl() + ": ", e);
          prev = combineError(prev, unhandledErrors, response.getUrl(), e);
        }
      }
    }
    // errors parked while there was nothing to attach them to go onto the combined entity
    if (prev instanceof Combinable) {
      for (Throwable unhandledError : unhandledErrors) {
        prev = ((Combinable) prev).combineError(unhandledError);
      }
    }
    // If the final entity is not Combinable, parked errors are left out of the returned value.
    return prev;
  }

  /**
   * Keeps an existing RemoteException and wraps any other throwable together with the peer URL.
   */
  private RemoteException toRemoteException(String url, Throwable exception) {
    return exception instanceof RemoteException ? (RemoteException)exception : new RemoteException(url, exception);
  }

  /**
   * Attaches one peer failure to the entity built so far. With nothing built yet, the error is
   * parked as a RemoteException and null stays the result. With a Combinable entity, all parked
   * errors are attached first in order, then this one, wrapped with the URL when needed. With any
   * other entity, the raw error is parked and the entity is returned unchanged.
   */
  private Object combineError(Object prev, List<Throwable> unhandledErrors, String url, Throwable error) {
    if (prev == null) {
      unhandledErrors.add(toRemoteException(url, error));
      return null;
    } else if (prev instanceof Combinable){
      if (unhandledErrors != null && !unhandledErrors.isEmpty()) {
        for (Throwable unhandledError : unhandledErrors) {
          prev = ((Combinable) prev).combineError(unhandledError);
        }
        unhandledErrors.clear();
      }
      if (error instanceof RemoteException) {
        return ((Combinable) prev).combineError(error);
      } else {
        return ((Combinable) prev).combineError(new RemoteException(url, error));
      }
    } else {
      unhandledErrors.add(error);
      return prev;
    }
  }

  /**
   * Merges one entity into the result so far. The first non-null entity is copied into a new
   * mutable List, Set or Map, or into a list of a Collection's elements, so later merges never
   * write into a peer's object. Combinable and other Iterable values are kept as they are, and any
   * other value becomes a one-element list.
   */
  @SuppressWarnings("unchecked")
  @VisibleForTesting
  protected Object combine(Object prev, Object entity) {
    if (prev == null) {
      if (entity == null) {
        return null;
      }

      if (entity instanceof Combinable) {
        return entity;
      }

      if (entity instanceof List) {
        return new ArrayList ((List)entity);
      }

      if (entity instanceof Set) {
        return new HashSet((Set)entity);
      }

      if (entity instanceof Map) {
        return new HashMap((Map)entity);
      }

      if (entity instanceof Collection) {
        List<Object> list = new ArrayList<>();
        list.addAll((Collection)entity);
        return list;
      }

      if (entity instanceof Iterable) {
        return entity;
      }

      List<Object> list = new ArrayList<>();
      list.add(entity);
      return list;
    } else {
      if (entity == null) {
        return prev;
      }
      // From then on a Combinable merges by itself, and a collection takes in either a collection
      // entity's elements or a single entity as one element, so [a] plus "b" gives [a, b].
      if (prev instanceof Combinable) {
        return ((Combinable)prev).combine(entity);
      } else if (prev instanceof Collection) {
        if (entity instanceof Collection) {
          Collection<Object> collection = (Collection<Object>) prev;
          // An unmodifiable collection throws on addAll; it is then copied into a HashSet or an
          // ArrayList, keeping set semantics, and the merge is retried on the copy.
          try {
            collection.addAll((Collection) entity);
          } catch (UnsupportedOperationException e) {
            if (collection instanceof Set) {
              collection = new HashSet((Collection)collection);
            } else {
              collection = new ArrayList<>((Collection) collection);
            }
            collection.addAll((Collection)entity);
          }
          prev = collection;
        } else {
          ((Collection)prev).add(entity);
        }
        return prev;
      } else if (prev instanceof Map && entity instanceof Map){
        ((Map)prev).putAll((Map)entity);
        return prev;
      } else if (prev instanceof Iterable){
        // Other iterables are joined lazily with Iterables.concat, so the result is a view over
        // both inputs rather than a copy.
        if (entity instanceof Iterable) {
          return Iterables.concat((Iterable)prev, (Iterable)entity);
        } else {
          return Iterables.concat((Iterable)prev, (Collections.singleton(entity)));
        }

      }
    }
    // Anything else, for example a Map prev with a String entity, becomes the two-element list
    // [prev, entity].
    List<Object> list = new ArrayList<>();
    list.add(prev);    list.add(entity);
    return list;
  }

  /**
   * Pairs a pending remote result with the proxy it came from, so a failure can be logged with
   * that peer's URL.
   */
  private static class RemoteCall {
    final Future<Object> future;
    final Object service;

    private RemoteCall(Future<Object> future, Object service) {
      this.future = future;
      this.service = service;
    }
  }

  /**
   * Outcome of one remote call, holding either a result or a throwable plus the status that
   * combineStatuses compares.
   */
  private class RemoteResponse {
    private final Object clientResponse;
    private final Throwable remoteException;
    private final int status;
    private final Object service;

    private RemoteResponse(Object service, Object clientResponse) {
      this.clientResponse = clientResponse;
      this.service = service;
      this.remoteException = null;
      // A null result is given 204, which combineEntities skips; any other result counts as 200.
      if (clientResponse == null) {
        this.status = Response.Status.NO_CONTENT.getStatusCode();
      } else {
        this.status = 200;
      }
    }

    private RemoteResponse(Object service, Throwable remoteException) {
      this.remoteException = remoteException;
      this.service = service;
      this.clientResponse = null;

      // A timeout maps to 503, a RESTError to its own HTTP status and any other throwable to 500;
      // the checks look at the throwable as passed in, not at a wrapped cause.
      if (remoteException instanceof TimeoutException) {
        this.status = Response.Status.SERVICE_UNAVAILABLE.getStatusCode();
      }
      else if (remoteException instanceof RESTError) {
        this.status = ((RESTError)remoteException).getHttpStatus();
      }
      else {
        this.status = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
      }
    }

    public Object getClientResponse() {
      return clientResponse;
    }

    public Throwable getRemoteException() {
      return remoteException;
    }

    public int getStatus() {
      return status;
    }

    /**
     * URL that ClientResourceProxy reports for the proxy, used in log messages and in
     * RemoteException.
     */
    public String getUrl() {
      return ClientResourceProxy.getUrlFromProxyInstance(service);
    }
  }

}
