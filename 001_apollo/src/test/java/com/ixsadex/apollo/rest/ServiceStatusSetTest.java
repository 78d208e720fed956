package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.Combinable;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.error.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.core.Response;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The merge of a collectAll status call, as the broadcasting dispatcher drives it (raw Combinable).
 */
public class ServiceStatusSetTest {

    private static ServiceStatus.ServiceStatusSet set(String uri) {
        ServiceStatus.ServiceStatusSet set = new ServiceStatus.ServiceStatusSet();
        set.add(new ServiceStatus(ServiceStatus.Status.ok, uri, null));
        return set;
    }

    @Test
    public void unionOfNodesAndAnErrorStatusPerFailedNode() {
        Object local = set("http://a/v1/system");
        local = ((Combinable) local).combine(set("http://b/v1/system"));
        local = ((Combinable) local).combine(set("http://a/v1/system"));
        RESTError remote = new RESTError(Response.Status.SERVICE_UNAVAILABLE, Errors.General, "not ready");
        Object combined = ((Combinable) local).combineError(
                new RemoteException("http://c/v1/system", new ExecutionException(new InvocationTargetException(remote))));
        assertSame(local, combined);

        Iterator<ServiceStatus> statuses = ((ServiceStatus.ServiceStatusSet) combined).iterator();
        assertEquals("http://a/v1/system", statuses.next().getUri());
        assertEquals("http://b/v1/system", statuses.next().getUri());
        ServiceStatus error = statuses.next();
        assertEquals(Arrays.asList(ServiceStatus.Status.error, "http://c/v1/system", "not ready"),
                Arrays.asList(error.getStatus(), error.getUri(), error.getMessages().get(0).getMessage()));
        assertEquals(false, statuses.hasNext());
    }
}
