/*
 * Serves configuration as JSON under /configurations: reads come from the ConfigurationComponent,
 * and writes go to the ZooKeeper component and are logged in the history store. find flattens the
 * aggregated configuration into a key-value map, narrows it by a regex and then by a literal
 * prefix, and with verbose replaces each value by its locations. setProperty normalizes the raw
 * string through a MapConfiguration before storing it. It records a HistoryEvent that spans the
 * write under service "configurations" and the property key.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.ConfigurationClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.ConfigurationUtil;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.config.AggregatedConfiguration;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;

@ServiceName("configurations")
@Path("/configurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ConfigurationResource extends AbstractResource implements ConfigurationClientResource {

  private final ZooKeeperConfigurationComponent zkComponent;
  private final ConfigurationComponent config;
  private final HistoryStore historyStore;

  @Inject
  public ConfigurationResource(
      ZooKeeperConfigurationComponent zkComponent,
      ConfigurationComponent config,
      HistoryStore historyStore,
      ServiceInstanceFactory serviceInstanceFactory) {
    super(serviceInstanceFactory);
    this.zkComponent = zkComponent;
    this.config = config;
    this.historyStore = historyStore;
  }

  @GET
  @Path("{key}")
  @Timed
  @Override
  public String getProperty(@PathParam("key") String key) throws RESTError {

    // An absent key returns the null default passed here.
    return config.getString(key, null);
  }

  @GET
  @Timed
  @Override
  public Map<String, Object> find(
      @QueryParam("pattern") String pattern,
      @QueryParam("prefix") String prefix,
      @QueryParam("verbose") boolean verbose) throws RESTError {
    AggregatedConfiguration aggregatedConfiguration = config.getConfiguration();
    Map<String, Object> conf = asMap(aggregatedConfiguration);
    // When both pattern and prefix are given the filters run one after the other, so a key must
    // satisfy both.
    if (pattern != null && !pattern.isEmpty()) {
      conf = filterByPattern(conf, pattern);
    }

    if (prefix != null && !prefix.isEmpty()) {
      // transform into a pattern, anchored at the key start and matching the prefix literally
      conf = filterByPattern(conf, "^" + Pattern.quote(prefix) + ".*");
    }

    if (verbose) {
      // Only the values change here: each key keeps its place and gets its locations instead of
      // its value.
      conf = addLocations(conf, aggregatedConfiguration);
    }

    return conf;
  }

  private Map<String, Object> addLocations(Map<String, Object> conf, AggregatedConfiguration aggregatedConfiguration) {
    Map<String, Object> newConf = new HashMap<>(conf.size());

    for (String key : conf.keySet()) {
      newConf.put(key, ConfigurationUtil.getPropertyLocations(key, aggregatedConfiguration));
    }

    return newConf;
  }

  private Map<String, Object> asMap(Configuration conf) {
    Map<String, Object> map = new HashMap<>();
    // getProperty returns the stored object as is, so a value need not be a String.
    Iterator<String> keys = conf.getKeys();
    while (keys.hasNext()) {
      String key = keys.next();
      map.put(key, conf.getProperty(key));
    }

    return map;
  }

  private Map<String, Object> filterByPattern(Map<String, Object> conf, String pattern) {
    // Predicates.contains uses Matcher.find, so an unanchored pattern matches anywhere in the key;
    // for example, "db" keeps "app.db.url". An invalid pattern throws PatternSyntaxException from
    // compile.
    Pattern p = Pattern.compile(pattern);
    // Maps.filterKeys returns a filtered view over conf rather than a new map.
    return Maps.filterKeys(conf, Predicates.contains(p));
  }

  @PUT
  @Path("{key}")
  @Timed
  @Override
  public void setProperty(@PathParam("key") String key, String value) throws RESTError {

    // The start time is taken before the write and the end time after it. If
    // zkComponent.setProperty throws, no history entry is added.
    HistoryEvent he = new HistoryEvent(new Date(), null, "configurations", "setProperty", null, null, null);
    he.addDetail(key, value);

    // Run the raw value through a MapConfiguration so the stored value has
    // the same form a configuration would give it when read back
    MapConfiguration mapConfiguration = new MapConfiguration(new HashMap<String, Object>());
    mapConfiguration.setProperty(key, value);
    Object newValue = mapConfiguration.getProperty(key);

    // ZooKeeper receives the normalized object, not the raw request string.
    zkComponent.setProperty(key, newValue);

    he.end = new Date();
    historyStore.addItemHistory("configurations", key, he);
  }

  @POST
  @Path("{key}")
  @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  @Override
  @Timed
  public void createProperty(@PathParam("key") String key, String value) throws RESTError {
    // POST behaves exactly like PUT, except that it also accepts text/plain bodies.
    setProperty(key, value);
  }

}
