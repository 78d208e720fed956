/*
 * Routes a stateful call to the node that owns its job. invokeMaybe reads the owner URI for the
 * job ID from the job store of the call's job type. It returns absent, which its log messages
 * describe as local dispatch, in four cases: no owner is recorded, the owner is this node, the
 * request carries the remote-dispatch header, or no registered instance matches the owner.
 * Otherwise it calls the owner through a client proxy and waits for the result, returning
 * NULL_MARKER when that result is null.
 */
package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedirectStatefulDispatcher extends AbstractStatefulDispatcher  {

  private static final Logger LOG = LoggerFactory.getLogger(RedirectStatefulDispatcher.class);
  private final StatefulJobStoreFactory jobStoreFactory;
  private final ServiceInstanceFactory serviceInstanceFactory;

  @Inject
  public RedirectStatefulDispatcher(StatefulMessageDispatchPool dispatchPool, ClientComponent clientComponent, CuratorComponent curatorComponent,
                                    MetricRegistry metricRegistry, StatefulJobStoreFactory jobStoreFactory,
                                    ServiceInstanceFactory serviceInstanceFactory, HttpServletRequest request, HttpServletResponse response) {
    super(clientComponent, curatorComponent, metricRegistry, dispatchPool, request, response);
    this.jobStoreFactory = jobStoreFactory;
    this.serviceInstanceFactory = serviceInstanceFactory;
  }

  @Override
  protected Optional<Object> invokeMaybe(final StatefulDispatchContext dispatchContext) throws Exception {
    final String jobType = getJobType(dispatchContext.getStatefulAnnot(), dispatchContext.getServiceName());
    final String jobId = getJobIdFromURL(dispatchContext.getMethod(), dispatchContext.getMethodInvocation(), dispatchContext.getStatefulAnnot());

    // A read store for this job type is built anew on every call.
    ItemReadStore<String> jobStore = jobStoreFactory.createJobReadStore(jobType);
    LOG.debug("*** Finding a URL for jobId " + jobId + " with jobType " + jobType);

    final String localResourceURI = serviceInstanceFactory.getUri(dispatchContext.getResourceClass());
    // The returned holder's isPresent() tells whether any owner URI has been recorded for this job
    // ID.
    ItemReadStore.ItemAndVersion<String> jobResourceUri = jobStore.getItem(jobId);

    if (jobResourceUri.isPresent()) {
      LOG.debug("    ...and that URI is " + jobResourceUri.get());

      if (localResourceURI.equals(jobResourceUri.get())) {
        LOG.trace("Do local dispatch for {} ", jobResourceUri.get());
        return Optional.absent();
      }

      else {
        // This check runs only after another node is found to own the job, so a request already
        // marked as remotely dispatched runs here rather than being forwarded again.
        if ("true".equals(dispatchContext.getRequest().getHeader("fusion-remote-dispatch"))) {
          LOG.debug("got our poison pill header, dispatching locally");
          return Optional.absent();
        }

        Class<?> serviceInterface = getResourceInterface(dispatchContext.getResourceClass());

        Optional<Object> service = getServiceInstanceForJob(serviceInterface, jobResourceUri.get());

        if (!service.isPresent()) {
          LOG.info("Could not find any ServiceInstance matching the registered job URI, dispatching to local");
          return Optional.absent();
        }
        Future<Object> future = dispatchRemotely(getMethod(serviceInterface, dispatchContext.getMethod()), service.get(),
            dispatchContext.getMethodInvocation().getArguments());
        // Waits with no time limit; an exception from the remote call surfaces as an
        // ExecutionException thrown out of invokeMaybe.
        Object obj = future.get();
        if (obj == null) {
          return Optional.of(NULL_MARKER);
        } else {
          return Optional.of(obj);
        }

      }
    }

    LOG.debug("    ...but I can't find one");
    LOG.trace("Do local dispatch for jobId {}:{} ", dispatchContext.getServiceName(), jobId);
    return Optional.absent();
  }


}
