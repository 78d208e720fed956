/*
 * Builds a Governator injector for command-line use. Commands found by classpath scan are bound as
 * Actions, a few shared components are bound as eager singletons, and the same asynchronous
 * event-bus wiring as the web bootstrap is added. Callers run init, then start, then close. close
 * stops the lifecycle manager and then halts loading in the configuration and in any
 * configurations nested inside it.
 */
package com.ixsadex.apollo.service;

import com.google.common.collect.Sets;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.ixsadex.apollo.startup.AnnotatedDependencyFinder;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.DynamicConfiguration;
import com.netflix.governator.configuration.ArchaiusConfigurationProvider;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;
import com.netflix.governator.guice.LifecycleInjector;
import com.netflix.governator.lifecycle.ClasspathScanner;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.io.Closeable;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.felix.gogo.commands.Action;
import org.apache.felix.gogo.commands.Command;
import org.codehaus.jackson.map.ObjectMapper;

public class CLIGuiceContext implements Closeable {

  /**
   * Used as given when the injector is built; the no-argument constructor supplies
   * defaultModules().
   */
  final List<? extends Module> modules;

  protected Injector injector;
  protected LifecycleManager lifecycleManager;

  public CLIGuiceContext(List<? extends Module> modules) {
    this.modules = modules;
  }

  public CLIGuiceContext() {
    this.modules = defaultModules();
  }

  /**
   * Field initializers run before either constructor body, so the configuration exists as soon as
   * the object does, whichever constructor is used.
   */
  protected AbstractConfiguration config = new ApolloConfigurationFactory().createConfiguration();

  public static List<? extends Module> defaultModules() {
    List<Module> list = new ArrayList<>();
    list.add(new Module() {
      @Override
      public void configure(Binder binder) {
        List<Class<? extends Annotation>> annotations = new ArrayList<>(1);
        annotations.add(Command.class);

        // Only the command package is scanned, and only for the Command annotation. Each class
        // found is added to the Action set binding through a raw cast, because the scanner returns
        // Class<?>.
        ClasspathScanner scanner = new ClasspathScanner(Sets.newHashSet("com.ixsadex.apollo.command"), annotations);
        Set<Class<?>> classes = scanner.getClasses();
        Multibinder<Action> multibinder = Multibinder.newSetBinder(binder, Action.class);
        for (Class<?> aClass : classes) {
          multibinder.addBinding().to((Class) aClass);
        }
      }
    });
    // bind some commonly-used components
    list.add(new Module() {

      @Override
      public void configure(Binder binder) {
        // Eager singletons are created as soon as the injector is built, not on first use.
        binder.bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
        binder.bind(CuratorComponent.class).asEagerSingleton();
        binder.bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
        binder.bind(ConfigurationComponent.class).asEagerSingleton();
      }
    });

    return list;
  }

  /**
   * Binds this context's configuration into Governator and adds the event-bus wiring.
   */
  protected BootstrapModule getBootstrapModule() {
    final ArchaiusConfigurationProvider provider = ArchaiusConfigurationProvider.builder().withConfigurationManager(config).build();
    return new BootstrapModule() {
      @Override
      public void configure(BootstrapBinder binder) {
        binder.bindConfigurationProvider().toInstance(provider);
        applyWhenReadyBinder(binder);
      }
    };
  }

  /**
   * Does what the web listener's version does, without the pool log line. One ForkJoinPool per
   * call backs an async bus, and the pool shutdown and dependency manager are registered with
   * CloseableRegistry. Each injected object is registered with the bus and with the dependency
   * finder.
   */
  public static void applyWhenReadyBinder(BootstrapBinder binder) {
    final ForkJoinPool pool = new ForkJoinPool();
    CloseableRegistry.register(new Closeable() {
      @Override
      public void close() throws IOException {
        pool.shutdownNow();
      }
    });
    final EventBus eventBus = new AsyncEventBus(pool);
    final AnnotatedDependencyFinder finder = new AnnotatedDependencyFinder(eventBus);
    final DependencyManager dependencyManager = new EventBusDependencyManager(eventBus);
    CloseableRegistry.register((Closeable) dependencyManager);

    // register the dependency manager so it listens for events
    eventBus.register(dependencyManager);

    // bind eventBus and dependencyManager into guice so they can be injected into users
    binder.bind(EventBus.class).toInstance(eventBus);
    binder.bind(DependencyManager.class).toInstance(dependencyManager);

    // add a hook for registering each object that is injected with the eventBus and dependency finder
    binder.bindListener(Matchers.any(), new TypeListener() {
      @Override
      public <I> void hear(TypeLiteral<I> i, TypeEncounter<I> typeEncounter) {
        typeEncounter.register(new InjectionListener<I>() {
          @Override
          public void afterInjection(I i) {
            eventBus.register(i);
            finder.register(i);
          }
        });
      }
    });
  }

  /**
   * Unlike the web listener, no classpath scanner is configured here. This must run before start
   * or close, since both use lifecycleManager.
   */
  public Injector init() {
    LifecycleInjector li = LifecycleInjector.builder()
        .withBootstrapModule(getBootstrapModule())
        .withModules(modules)
        .build();
    lifecycleManager = li.getLifecycleManager();
    injector = li.createInjector();
    return injector;
  }

  public void start() throws Exception {
    lifecycleManager.start();
  }

  public void stop() {
    this.close();
  }

  /**
   * The lifecycle manager is closed before configuration loading is stopped.
   */
  public void close() {
    lifecycleManager.close();
    stopConfiguration(config);
  }

  /**
   * Recurses through AggregatedConfiguration children, so dynamic sources nested at any depth stop
   * loading; other configuration types are left alone.
   */
  private void stopConfiguration(Configuration config) {
    if (config instanceof DynamicConfiguration) {
        ((DynamicConfiguration)config).stopLoading();
      }
      if (config instanceof AggregatedConfiguration) {
        for (AbstractConfiguration configuration : ((AggregatedConfiguration) config).getConfigurations()) {
          stopConfiguration(configuration);
        }
      }

  }

  public AbstractConfiguration getConfiguration() {
    return config;
  }
}
