/*
 * Boots the web application. On context start it installs an Archaius configuration and starts a
 * watchdog thread. It then builds a Governator lifecycle injector from classpath-scanned packages
 * plus fixed modules, links that injector into Jersey's HK2 service locator, and starts the
 * lifecycle manager. The bootstrap module also wires an asynchronous event bus, and every injected
 * object is registered with it. If the lifecycle manager has not started within the configured
 * timeout, the watchdog closes everything and interrupts the starting thread.
 */
package com.ixsadex.apollo.service;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.io.Closeables;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.servlet.GuiceServletContextListener;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.ixsadex.apollo.service.metrics.CodaHaleMetricsModule;
import com.ixsadex.apollo.startup.AnnotatedDependencyFinder;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.configuration.ArchaiusConfigurationProvider;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;
import com.netflix.governator.guice.LifecycleInjector;
import com.netflix.governator.lifecycle.ClasspathScanner;
import com.netflix.governator.lifecycle.LifecycleManager;
import com.squarespace.jersey2.guice.BootstrapUtils;

import java.io.Closeable;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.configuration.AbstractConfiguration;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main bootstrapping class for Guice-based Apollo
 */
public class ApolloGuiceContextListener extends GuiceServletContextListener {
  /**
   * Startup timeout in seconds; spawnStartupWatcher reads it with a default of 180.
   */
  public static final String STARTUP_TIMEOUT_KEY = "com.apollo.startup.timeout";

  private static final Logger log = LoggerFactory.getLogger(ApolloGuiceContextListener.class);

  public static final String BASE_PACKAGES_KEY = "com.ixsadex.base.packages";

  /**
   * "com.ixsadex" is always scanned. Packages listed under BASE_PACKAGES_KEY are appended to
   * it, and duplicates are not removed.
   */
  private Set<String> allBasePackages = Sets.newHashSet("com.ixsadex");

  /**
   * Assigned at the start of contextInitialized; modules() reads its context path, so the injector
   * must not be built before that.
   */
  protected ServletContext servletContext;

  protected ServiceLocator locator;
  protected Injector injector;
  protected LifecycleManager lifecycleManager;

  protected ConcurrentCompositeConfiguration config;

  /**
   * Synchronized and cached, so the injector, lifecycle manager and locator are built once.
   * GuiceServletContextListener calls this again from super.contextInitialized and gets the same
   * instance.
   */
  @Override
  public synchronized Injector getInjector() {
    if (null != injector) {
      return injector;
    }

    LifecycleInjector li = LifecycleInjector.builder()
                          .usingClasspathScanner(getClasspathScanner())
                          .withModules(modules())
                          .withBootstrapModule(getBootstrapModule())
                          .build();
    // The lifecycle manager is only obtained here; start() starts it later.
    lifecycleManager = li.getLifecycleManager();
    injector = li.createInjector();
    // bridge the Guice injector into the HK2 service locator used by Jersey
    locator = BootstrapUtils.newServiceLocator();
    BootstrapUtils.link(locator, injector);
    // BootstrapUtils.install(locator) strips 'final' through Field.modifiers, which Java 12+ refuses;
    // this makes the same Guice generator HK2's default one (its RuntimeDelegate step breaks Jersey 2.22).
    try {
      // Any reflection failure here is rethrown unchecked, which contextInitialized turns into a
      // failed start.
      Constructor<?> generator = Class.forName("com.squarespace.jersey2.guice.GuiceServiceLocatorGeneratorImpl").getDeclaredConstructor(ServiceLocator.class);
      Field defaultGenerator = ServiceLocatorFactory.getInstance().getClass().getDeclaredField("defaultGenerator");
      generator.setAccessible(true);
      defaultGenerator.setAccessible(true);
      defaultGenerator.set(ServiceLocatorFactory.getInstance(), generator.newInstance(locator));
    } catch (ReflectiveOperationException e) {
      throw Throwables.propagate(e);
    }
    return injector;
  }

  public ServiceLocator getServiceLocator() {
    return locator;
  }

  /**
   * Relies on servletContext already being set; it is called while the injector is built.
   */
  protected List<? extends Module> modules() {
    return Arrays.asList(
        new ConfigurationModule(),
        new CodaHaleMetricsModule(),
        new FusionModule(servletContext.getContextPath())
    );
  }

  /**
   * Starts from a copy so the field itself is not changed, then appends the configured packages.
   * The configuration is created on demand if installConfiguration has not done so.
   */
  protected Collection<String> allBasePackages() {
    Collection<String> packages = new ArrayList<>(allBasePackages);

    // Each configured value is converted with toString. For example, a value of "com.example"
    // makes the scan cover [com.ixsadex, com.example].
    List<String> extraPackages = toListOfStrings(getConfiguration().getList(BASE_PACKAGES_KEY, Collections.emptyList()));
    packages.addAll(extraPackages);

    return packages;
  }

  /**
   * Null input gives an empty list. Each element is converted with toString, so a null element
   * throws NullPointerException.
   */
  protected static List<String> toListOfStrings(List<Object> list) {
    if (list == null) { return Collections.emptyList(); }
    List<String> s = new ArrayList<>(list.size());
    for (Object o : list) {
      s.add(o.toString());
    }
    return s;
  }

  protected ClasspathScanner getClasspathScanner() {
    List<Class<? extends Annotation>> annotations = annotationsToScanFor();
    // allBasePackages() is evaluated twice, once for the log and once for the scanner, and reads
    // the configuration each time.
    log.info("Creating a new governator classpath scanner with base packages: " + allBasePackages());
    return LifecycleInjector.createStandardClasspathScanner(allBasePackages(), annotations);
  }

  /**
   * Exposes the same configuration to Governator's configuration binding and adds the event-bus
   * wiring.
   */
  protected BootstrapModule getBootstrapModule() {
    final ArchaiusConfigurationProvider provider = ArchaiusConfigurationProvider.builder().withConfigurationManager(getConfiguration()).build();
    return new BootstrapModule() {
      @Override
      public void configure(BootstrapBinder binder) {
        binder.bindConfigurationProvider().toInstance(provider);
        applyWhenReadyBinder(binder);
      }
    };
  }

  /**
   * Each call creates its own pool, bus, finder and dependency manager. The pool shutdown and the
   * manager are registered with CloseableRegistry, and dieGracefully closes them through closeAll.
   */
  public static void applyWhenReadyBinder(BootstrapBinder binder) {
    final ForkJoinPool pool = new ForkJoinPool();
    log.info("Pool: " + pool + " (" + pool.getFactory().toString() + ")");
    CloseableRegistry.register(new Closeable() {
      @Override
      public void close() throws IOException {
        pool.shutdownNow();
      }
    });
    // AsyncEventBus delivers events on the ForkJoinPool threads, not on the posting thread.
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
            // Runs for every object Guice injects, whatever its type, so each one becomes an event
            // subscriber and is scanned by the dependency finder.
            eventBus.register(i);
            finder.register(i);
          }
        });
      }
    });
  }

  /**
   * The watchdog gets the thread calling contextInitialized so it can interrupt it on timeout.
   * With the default of 180 seconds, timeoutMs is 180000.
   */
  private void spawnStartupWatcher(String appName) {
    Thread t = new Thread(new StartupWatcher(appName, TimeUnit.SECONDS.toMillis(getConfiguration().getInt(STARTUP_TIMEOUT_KEY, 3 * 60)), Thread.currentThread()),
                          appName + "-startup-watcher");
    t.start();
  }

  /**
   * Polls the enclosing listener's injector and lifecycleManager fields, which the servlet thread
   * sets while building the injector.
   */
  private class StartupWatcher implements Runnable {
    final String appName;
    final long start;
    final long timeoutMs;
    final Thread parentThread;

    public StartupWatcher(String appName, long timeoutMs, Thread parentThread) {
      this.appName = appName;
      this.start = System.currentTimeMillis();
      this.timeoutMs = timeoutMs;
      this.parentThread = parentThread;
    }

    @Override
    public void run() {
      // Checks about once per second until start + timeoutMs has passed. An interrupt ends the
      // watcher without shutting anything down.
      while (System.currentTimeMillis() < (start + timeoutMs)) {
        if (isStarted()) {
          printStartedMessage();
          return;
        }

        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          log.error("Interrupted; exiting startup watcher thread.");
          return;
        }
      }
      // we're still not started.
      if (injector == null) {
        log.error("Injector is null");
      }
      if (lifecycleManager == null) {
        log.error("LifecycleManager is null");
      } else if (!lifecycleManager.hasStarted()) {
        log.error("LifecycleManager has not started");
      }
      dieGracefully();
    }

    /**
     * Closes the lifecycle manager, then every closeable registered with CloseableRegistry, then
     * interrupts the starting thread.
     */
    private void dieGracefully() {
      log.error("!!! Apollo failed to start. Please see logs above for cause. ");
      if (lifecycleManager != null) {
        lifecycleManager.close();
      }
      CloseableRegistry.closeAll();
      parentThread.interrupt();
    }

    private void printStartedMessage() {
      log.info("All components loaded successfully. Initialization may continue in the background.");
    }

    private boolean isStarted() {
      return injector != null &&
             lifecycleManager != null &&
             lifecycleManager.hasStarted();
    }
  }

  /**
   * Requires getInjector to have run, since lifecycleManager is null before that.
   */
  protected void start() throws Exception {
    lifecycleManager.start();
  }

  /**
   * Empty by default; subclasses can add annotations for the classpath scanner to collect.
   */
  protected List<Class<? extends Annotation>> annotationsToScanFor() {
    return Arrays.asList();
  }

  /**
   * Closeables.close accepts a null manager. With swallowIOException set to false, an IOException
   * is rethrown, then logged and wrapped unchecked.
   */
  public void shutdown() {
    try {
      log.info("Shutting down Apollo.");
      com.google.common.io.Closeables.close(lifecycleManager, false);
      log.info("Successfully shut down Apollo.");
    } catch (IOException e) {
      log.error("Error while stopping Apollo.", e);
      throw Throwables.propagate(e);
    }
  }


  /**
   * The servlet context and configuration come first because the modules and the scanner read
   * them. The watchdog starts before the injector so it times the whole startup, and start() runs
   * only after Guice's own servlet setup. Any failure is logged and rethrown as a RuntimeException
   * naming the application.
   */
  @Override
  public void contextInitialized(ServletContextEvent servletContextEvent) {
    String appName = System.getProperty("appName", "Apollo");
    System.setProperty ("archaius.dynamicPropertyFactory.registerConfigWithJMX", "false");

    this.servletContext = servletContextEvent.getServletContext();
    installConfiguration();

    spawnStartupWatcher(appName);
    try {
      getInjector();
      super.contextInitialized(servletContextEvent);
      start();
    } catch (Throwable e) {
      log.error("!!! Error while starting " + appName, e);
      throw new RuntimeException( appName + " failed to start. Aborting. See previous errors for details", e);
    }
  }

  /**
   * Guice's servlet teardown runs first, then the lifecycle manager is closed.
   */
  @Override
  public void contextDestroyed(ServletContextEvent servletContextEvent) {
    super.contextDestroyed(servletContextEvent);
    shutdown();
  }

  /**
   * Installs the configuration only if none is installed yet. Otherwise config is still created
   * later by getConfiguration but is never installed globally.
   */
  protected void installConfiguration() {
    if (!ConfigurationManager.isConfigurationInstalled()) {
      getConfiguration();
      ConfigurationManager.install(config);
    } else {
      log.warn("A custom configuration was already installed; are we running within another container?");
    }
  }

  /**
   * Built lazily once and shared by the scanner, the bootstrap module and the watchdog.
   */
  protected AbstractConfiguration getConfiguration() {
    if (config == null) {
      config = new ApolloConfigurationFactory().createConfiguration();
    }
    return config;
  }

}
