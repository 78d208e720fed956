/*
 * Tells HK2 which interceptor to put around each method of the classes it selects. Methods
 * annotated @Stateful get a BroadcastingStatefulDispatcher when collectAll is set, and a
 * RedirectStatefulDispatcher otherwise. Both dispatchers come from injected providers at the
 * moment HK2 asks for a method's interceptors.
 */
package com.ixsadex.apollo.service.stateful;

import com.ixsadex.apollo.rest.Stateful;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import org.aopalliance.intercept.ConstructorInterceptor;
import org.aopalliance.intercept.MethodInterceptor;
import org.glassfish.hk2.api.Descriptor;
import org.glassfish.hk2.api.Filter;
import org.glassfish.hk2.api.InterceptionService;

public class StatefulInterceptionService implements InterceptionService {

  @Inject
  private Provider<RedirectStatefulDispatcher> redirectStatefulDispatcherProvider;

  @Inject
  private Provider<BroadcastingStatefulDispatcher> broadcastingStatefulDispatcherProvider;

  public Filter getDescriptorFilter() {
    return new Filter() {
      public boolean matches(Descriptor d) {
        // Only implementations whose class name starts with "com.ixsadex" are considered for
        // interception.
        return d.getImplementation().startsWith("com.ixsadex");

      }
    };
  }

  public List<MethodInterceptor> getMethodInterceptors(Method method) {
    if (method.isAnnotationPresent(Stateful.class)) {
      Stateful statefulAnnot = method.getAnnotation(Stateful.class);
      if (statefulAnnot.collectAll()) {
        return Arrays.asList((MethodInterceptor)broadcastingStatefulDispatcherProvider.get());
      } else {
        return Arrays.asList((MethodInterceptor)redirectStatefulDispatcherProvider.get());
      }
    }
    // Null tells HK2 that a method without @Stateful gets no interceptors.
    return null;
  }

  public List<ConstructorInterceptor> getConstructorInterceptors(
      Constructor<?> constructor) {
    // No constructor is intercepted.
    return null;
  }
}
