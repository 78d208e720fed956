/*
 * Serves administrative endpoints under /system: thread dumps, buffer flushing, metric names and
 * values, ping, version data, a test logging call and a service status. Metric endpoints filter
 * the shared MetricRegistry through stacked regex wrappers built by filterRegistry, and they take
 * per-request rate and duration units and a sample flag that fall back to the values parsed from
 * configuration at construction. Status comes from createServiceStatus, which first checks a
 * startup-failure flag set by the EventBus handler markInitializationFailure and then asks the
 * DependencyManager whether all dependencies are satisfied. Build details can also be read from an
 * "apollo.build" properties file.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SystemClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.events.InitializationFailedEvent;
import com.netflix.governator.annotations.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Administrative and debugging endpoints.
 */
@Path(value = "/system")
@ServiceName(value = "system")
public class SystemResource extends AbstractResource implements SystemClientResource {

  /**
   * Shared by all instances; testLogging writes its messages through this logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(SystemResource.class);

  private final MetricRegistry metricRegistry;
  private final SearchClusterComponent searchClusterComponent;
  private final ServiceInstanceFactory serviceInstanceFactory;
  private final ConfigurationComponent config;

  /**
   * Read from the "metrics.rate-unit" setting with "seconds" as the initializer; parsed once in
   * the constructor into rateUnit.
   */
  @Configuration(value = "metrics.rate-unit", documentation = "the {@link TimeUnit} to which rates should be converted")
  final String rateUnitString = "seconds";

  /**
   * Parsed once in the constructor into durationUnit; a text that names no TimeUnit falls back to
   * SECONDS.
   */
  @Configuration(value = "metrics.duration-unit", documentation = "the {@link TimeUnit} to which durations should be converted")
  final String durationUnitString = "seconds";

  /**
   * Used when a request leaves out the showSamples query parameter.
   */
  @Configuration(value = "metrics.show-samples")
  final boolean showSamples = false;

  /**
   * Default rate unit for metric responses, used when the request gives no rateUnit or an
   * unparseable one.
   */
  final TimeUnit rateUnit;

  /**
   * Default duration unit for metric responses, chosen the same way as rateUnit.
   */
  final TimeUnit durationUnit;

  /**
   * Volatile because the event handler may set it on a thread other than those serving status
   * requests; once true, nothing in this class resets it.
   */
  volatile boolean startupFailed = false;

  /**
   * Null means no reason was recorded, and the status then reports "check server logs" instead.
   */
  String failureReason = null;

  /**
   * The JVM's thread management bean, read by threadDump on each call.
   */
  final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

  private final DependencyManager dependencyManager;

  /**
   * The units are parsed here from the field values present at construction, so the defaults are
   * fixed for the life of the instance.
   */
  @Inject
  public SystemResource(MetricRegistry metricRegistry, SearchClusterComponent searchClusterComponent,
                        DependencyManager dependencyManager, ServiceInstanceFactory serviceInstanceFactory, ConfigurationComponent config) {
    super(serviceInstanceFactory);
    this.metricRegistry = metricRegistry;
    this.searchClusterComponent = searchClusterComponent;
    rateUnit = parseTimeUnit(rateUnitString, TimeUnit.SECONDS);
    durationUnit = parseTimeUnit(durationUnitString, TimeUnit.SECONDS);
    this.dependencyManager = dependencyManager;
    this.serviceInstanceFactory = serviceInstanceFactory;
    this.config = config;
  }

  /**
   * dumpAllThreads(true, true) includes locked monitors and synchronizers for every live thread;
   * ThreadDump wraps the resulting array for output.
   */
  @GET
  @Path("threads")
  @Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
  public ThreadDump threadDump() {
    return new ThreadDump(threadMXBean.dumpAllThreads(true, true));
  }

  /**
   * PUT /system/buffers delegates to the search cluster component; as a void JAX-RS method it
   * answers 204 with no body.
   */
  @PUT
  @Path("buffers")
  public void flushBuffers() {
    searchClusterComponent.flushBuffers();
  }

  @GET
  @Path("metricNames")
  @Produces({MediaType.APPLICATION_JSON})
  public Map<String, Collection<String>> getMetricNames(@QueryParam("pattern") String pattern,
                                                        @QueryParam("prefix") String prefix) {
    MetricRegistry reg = metricRegistry;

    if (pattern != null && !pattern.isEmpty()) {
      reg = filterRegistry(reg, pattern);
    }

    if (prefix != null && !prefix.isEmpty()) {
      // The prefix is used as a regex with ".*" appended, so regex characters in it are not
      // literal; prefix "a.b" also matches "axb.c".
      reg = filterRegistry(reg, prefix + ".*");
    }

    // LinkedHashMap keeps the groups in the order gauges, counters, histograms, meters, timers,
    // and each key set comes from a SortedMap, so the names are sorted.
    Map<String, Collection<String>> map = new LinkedHashMap<>();
    map.put("gauges", reg.getGauges().keySet());
    map.put("counters", reg.getCounters().keySet());
    map.put("histograms", reg.getHistograms().keySet());
    map.put("meters", reg.getMeters().keySet());
    map.put("timers", reg.getTimers().keySet());
    return map;
  }

  @GET
  @Path("metric/{name}")
  @Produces({MediaType.APPLICATION_JSON})
  @Override
  public MetricResponse getSingleMetric(@PathParam("name") String name,
                                                        @QueryParam("pretty") Boolean pretty,
                                                        @QueryParam("rateUnit") String rateUnitString,
                                                        @QueryParam("durationUnit") String durationUnitString,
                                                        @QueryParam("showSamples") Boolean showSamples) {
    // The name is wrapped as the regex "^name$" and goes through the pattern filter, so regex
    // characters in a metric name are read as regex, not literally.
    return getMetrics(pretty, rateUnitString, durationUnitString, showSamples, "^" + name + "$", null);
  }

  @GET
  @Path("metrics")
  @Produces({MediaType.APPLICATION_JSON})
  public MetricResponse getMetrics(@QueryParam("pretty") Boolean pretty,
                                                   @QueryParam("rateUnit") String rateUnitString,
                                                   @QueryParam("durationUnit") String durationUnitString,
                                                   @QueryParam("showSamples") Boolean showSamples,
                                                   @QueryParam("pattern") String pattern,
                                                   @QueryParam("prefix") String prefix) {
    // Each per-request value overrides its configured default only when the request supplies it.
    boolean ss = isShowSamples(showSamples);
    TimeUnit ru = getRateUnit(rateUnitString);
    TimeUnit du = getDurationUnit(durationUnitString);

    MetricRegistry reg = metricRegistry;

    if (pattern != null && !pattern.isEmpty()) {
      reg = filterRegistry(reg, pattern);
    }

    if (prefix != null && !prefix.isEmpty()) {
      reg = filterRegistry(reg, prefix + ".*");
    }

    // pretty is passed on as given and may be null when the query leaves it out.
    return new MetricResponse(reg, pretty, ru, du, ss);
  }

  /**
   * A null string returns the default directly; a non-null string that names no unit also ends in
   * the default through parseTimeUnit, so "milliseconds" gives MILLISECONDS while "ms" gives the
   * default.
   */
  private TimeUnit getTimeUnit(String timeUnitString, TimeUnit defaultValue) {
    final TimeUnit du;
    if (timeUnitString != null) {
      du = parseTimeUnit(timeUnitString, defaultValue);
    } else {
      du = defaultValue;
    }
    return du;
  }

  private TimeUnit getDurationUnit(String durationUnitString) {
    return getTimeUnit(durationUnitString, durationUnit);
  }

  private TimeUnit getRateUnit(String rateUnitString) {
    return getTimeUnit(rateUnitString, rateUnit);
  }

  /**
   * An explicit query value wins, even false; only a missing parameter uses the configured flag.
   */
  private boolean isShowSamples(Boolean showSamples) {
    final boolean ss;
    if (showSamples != null) {
      ss = showSamples;
    } else {
      ss = this.showSamples;
    }
    return ss;
  }

  // create a composite filter for
  //  * existing filter in MetricRegistry
  //  * regex filter generated from passed in pattern
  private MetricRegistry filterRegistry(MetricRegistry metricRegistry, String pattern) {
    // Compiled once per call; an invalid regex makes Pattern.compile throw PatternSyntaxException,
    // which leaves the endpoint unhandled.
    final RegexMetricFilter regexFilter = new RegexMetricFilter(pattern);

    // An anonymous registry whose read methods delegate to the wrapped one; members not overridden
    // here act on this new, empty registry instead of the wrapped one.
    return new MetricRegistry() {
      @Override
      public SortedMap<String, Gauge> getGauges() {
        // The no-argument getters apply only this wrapper's regex, and the wrapped registry then
        // adds its own filters through its filter-taking methods.
        return metricRegistry.getGauges(regexFilter);
      }

      @Override
      public SortedMap<String, Counter> getCounters() {
        return metricRegistry.getCounters(regexFilter);
      }

      @Override
      public SortedMap<String, Histogram> getHistograms() {
        return metricRegistry.getHistograms(regexFilter);
      }

      public SortedMap<String, Meter> getMeters() {
        return metricRegistry.getMeters(regexFilter);
      }

      public SortedMap<String, Timer> getTimers() {
        return metricRegistry.getTimers(regexFilter);
      }

      @Override
      public SortedMap<String, Gauge> getGauges(MetricFilter filter) {
        // Combining the caller's filter with this regex lets wrappers nest: the outer wrapper
        // calls the inner one's filtered getter, so every regex in the chain must match.
        return metricRegistry.getGauges(new AndFilter(filter, regexFilter));
      }

      @Override
      public SortedMap<String, Counter> getCounters(MetricFilter filter) {
        return metricRegistry.getCounters(new AndFilter(filter, regexFilter));
      }

      @Override
      public SortedMap<String, Histogram> getHistograms(MetricFilter filter) {
        return metricRegistry.getHistograms(new AndFilter(filter, regexFilter));
      }

      @Override
      public SortedMap<String, Meter> getMeters(MetricFilter filter) {
        return metricRegistry.getMeters(new AndFilter(filter, regexFilter));
      }

      @Override
      public SortedMap<String, Timer> getTimers(MetricFilter filter) {
        return metricRegistry.getTimers(new AndFilter(filter, regexFilter));
      }
    };
  }

  @GET
  @Path("ping")
  @Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
  public String ping() {
    // Returns the fixed text "pong" whenever the resource is reachable.
    return "pong";
  }

  /**
   * Precedence: a recorded startup failure gives error, otherwise satisfied dependencies give ok,
   * otherwise starting. Any exception, such as one from resolving the service URI, gives error
   * with URI "unknown" and the exception message.
   */
  protected ServiceStatus createServiceStatus() {
    try {
      if (startupFailed) {
        ServiceStatus status = new ServiceStatus(ServiceStatus.Status.error, serviceInstanceFactory.getUri(SystemResource.class), null);
        // The reason property is always set on failure, while a message is added only when an
        // actual reason exists.
        status.addAdditionalProperty("reason", failureReason == null ? "check server logs" : failureReason);
        if (failureReason != null) {
          status.addMessage(failureReason);
        }
        return status;
      } else {
        if (dependencyManager.dependenciesSatisfied()) {
          return new ServiceStatus(ServiceStatus.Status.ok, serviceInstanceFactory.getUri(SystemResource.class), null);
        } else {
          // The size of the dependency map is reported as the waiting count.
          int notStarted = dependencyManager.getDependencyMap().size();
          ServiceStatus status = new ServiceStatus(ServiceStatus.Status.starting, serviceInstanceFactory.getUri(SystemResource.class), null);
          // 1 gives "1 component still waiting to start" and 3 gives "3 components still waiting
          // to start"; the "s" is added only above one.
          String msg = notStarted + " component" + (notStarted > 1 ? "s" : "") + " still waiting to start";
          status.addAdditionalProperty("reason", msg);
          status.addMessage(msg);
          return status;
        }
      }
    } catch (Exception e) {
      return new ServiceStatus(ServiceStatus.Status.error, "unknown", Collections.singletonList(new ServiceStatus.StatusMessage("error getting local URI: " + e.getMessage())));
    }
  }

  @GET
  @Path("version")
  @Produces("application/json")
  public Map<String,String> version() {
    // Returns whatever version map the configuration component reports.
    return config.getComponentVersions();
  }

  /**
   * Looks for "apollo.build" on the system class path first, then as a readable file under the
   * "apollo.home" setting. It returns the loaded Properties, or {"build": "unknown"} when neither
   * source exists or reading fails.
   */
  public Map buildVersions() {
    try {
      String filename = "apollo.build";
      InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream(filename);
      if (stream == null && config.getString("apollo.home", null) != null) {
        File f = new File(config.getString("apollo.home", null), filename);
        if (f.exists() && f.canRead()) {
          stream = new FileInputStream(f);
        }
      }
      if (stream != null) {
        // try-with-resources closes whichever stream was opened, whether from the class path or
        // from the file.
        try (InputStream in = stream) {
          Properties versionProperties = new Properties();
          versionProperties.load(in);
          return versionProperties;
        }
      }

    } catch (IOException e) {
      return Collections.singletonMap("build", "unknown");
    }
    return Collections.singletonMap("build", "unknown");
  }

  @GET
  @Path("teapot")
  @Produces({MediaType.APPLICATION_JSON})
  public Response teapot() {
    // Answers status 418 with a fixed JSON array body.
    return Response.status(418).type(MediaType.APPLICATION_JSON).entity("[\"short\", \"stout\"]").build();
  }

  private TimeUnit parseTimeUnit(String value, TimeUnit defaultValue) {
    try {
      // String.valueOf turns null into "null", which names no unit, so null also yields the
      // default. Locale.US keeps "minutes" as "MINUTES" even under a default locale with different
      // casing rules, such as Turkish, where "i" would upper-case to a dotted capital.
      return TimeUnit.valueOf(String.valueOf(value).toUpperCase(Locale.US));
    } catch (IllegalArgumentException e) {
      return defaultValue;
    }
  }

  /**
   * Requires the regex to match the whole metric name; the metric itself is ignored.
   */
  private static class RegexMetricFilter implements MetricFilter {
    final Pattern pattern;
    public RegexMetricFilter(String regex) {
      pattern = Pattern.compile(regex);
    }

    @Override
    public boolean matches(String name, Metric metric) {
      return pattern.matcher(name).matches();
    }
  }

  /**
   * Passes a name only if every wrapped filter passes it, stopping at the first failure; with no
   * filters it passes everything.
   */
  private class AndFilter implements MetricFilter {
    MetricFilter[] filters;

    public AndFilter(MetricFilter... filter) {
      filters = filter;
    }

    @Override
    public boolean matches(String name, Metric metric) {
      for (MetricFilter filter: filters) {
        if (!filter.matches(name, metric)) {
          return false;
        }
      }
      return true;
    }
  }

  @PUT
  @Path("logging/test")
  public void testLogging(
    @QueryParam("logLevel") @DefaultValue("INFO") String logLevel,
    @QueryParam("message") String message,
    @QueryParam("flush") @DefaultValue("true") Boolean flush) throws RESTError
  {
    // Only "WARN", in any letter case, logs at warn; every other level, including "DEBUG" or
    // "ERROR", logs at info.
    if ("WARN".equalsIgnoreCase(logLevel)) {
      LOG.warn(message);
    } else {
      LOG.info(message);
    }

    // flush defaults to true when the query leaves it out, so the buffered log documents are
    // pushed unless flush=false is sent.
    if (flush) {

      // flush the buffered log documents, then commit them

      try {
        // Flushing comes before the commit so that documents still held in the buffer are sent and
        // included in what the commit makes visible.
        searchClusterComponent.getBufferingSolrServer("logs").flush();
        searchClusterComponent.getBufferingSolrServer("logs").commit(true, true);
      } catch (Exception e) {
        // Any failure in flushing or committing becomes a 500 RESTError carrying the original
        // exception.
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
          Errors.General,
          e);
      }
    }
  }

  @Subscribe
  public void markInitializationFailure(InitializationFailedEvent event) {
    startupFailed = true;
    failureReason = event.getObject().getClass().getSimpleName()+" failed to start";
  }

}
