/*
 * Sets up Guice and Jersey for the web layer. It binds the context path as a named string and
 * creates one SystemResource at startup, whose @Stateful methods are routed through
 * StatefulInterceptionService by a Guice interceptor. It then builds a Jersey ResourceConfig that
 * scans three packages, adds Jackson 1 and multipart support, registers an HK2 binder and an audit
 * listener, and mounts the resulting servlet at /v1 only.
 */
package com.ixsadex.apollo.service;

import com.google.inject.Provider;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;
import com.google.inject.servlet.ServletModule;
import com.ixsadex.apollo.audit.AuditApplicationEventListener;
import com.ixsadex.apollo.resources.SystemResource;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.RequestParamsFactory;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.rest.security.AuthorizationContextProvider;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.stateful.StatefulInterceptionService;

import javax.inject.Singleton;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.glassfish.hk2.api.InterceptionService;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson1.Jackson1Feature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FusionModule extends ServletModule {

  private static final Logger logger = LoggerFactory.getLogger(FusionModule.class);

  private String contextPath;
  
  public FusionModule(final String contextPath) {
    this.contextPath = contextPath;
  }

  @Override
  protected void configureServlets() {
    // ServiceInstanceFactory injects this named value and uses it as the prefix of every URI it
    // builds.
    bind(String.class).annotatedWith(Names.named("contextPath")).toInstance(this.contextPath);

    // One SystemResource for the service's life, made at start so that it is on the event bus before any component
    // can fail. HK2 hands Jersey this Guice binding, which HK2 does not intercept: Guice sends its @Stateful methods
    // through the same dispatchers, got per call.
    bind(SystemResource.class).asEagerSingleton();
    // getProvider is used because the service cannot be looked up while modules are still being
    // configured. The provider is resolved on each call, after the injector exists.
    final Provider<StatefulInterceptionService> stateful = getProvider(StatefulInterceptionService.class);
    bindInterceptor(Matchers.only(SystemResource.class), Matchers.annotatedWith(Stateful.class), new MethodInterceptor() {
      @Override
      public Object invoke(MethodInvocation invocation) throws Throwable {
        // Only the first interceptor in the returned list is applied. If the list is empty, get(0)
        // throws IndexOutOfBoundsException.
        return stateful.get().getMethodInterceptors(invocation.getMethod()).get(0).invoke(invocation);
      }
    });

    ResourceConfig config = new ResourceConfig();
    // Jersey scans these packages, including their subpackages, for resource and provider classes.
    config.packages("com.ixsadex.apollo.resources", "com.ixsadex.apollo.rest", "com.ixsadex.resources");
    config.register(Jackson1Feature.class);
    config.register(MultiPartFeature.class);
    config.register(new AbstractBinder() {
      @Override
      protected void configure() {
        // RequestParams and AuthorizationContext are injected into resources through these
        // factories rather than being constructed directly.
        bindFactory(RequestParamsFactory.class).to(RequestParams.class);
        bindFactory(AuthorizationContextProvider.class).to(AuthorizationContext.class);
        // Registering the service as HK2's InterceptionService in singleton scope means one
        // instance serves all interception for resources that HK2 creates.
        bind(StatefulInterceptionService.class).to(InterceptionService.class).in(Singleton.class);
      }
    });

    config.register(AuditApplicationEventListener.class);
    
    ServletContainer servletContainer = new ServletContainer(config);

    // Only allow JAX-RS to serve content from the version path
    serve("/v1", "/v1/*").with(servletContainer);
    
    logger.info("Registered application's Jersey servlet");
  }
}
