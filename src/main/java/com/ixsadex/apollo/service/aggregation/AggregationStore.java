/*
 * Keeps aggregation definitions as JSON items under "/aggregations" through the ItemStore base
 * class, using one mapper for both reading and writing. When the store becomes ready, it seeds a
 * single built-in definition with the id "sessionize". That definition groups events per user,
 * orders them by time, tags each event with a session id, emits every event unchanged and discards
 * the per-key results. If the id is already stored, nothing is written.
 */
package com.ixsadex.apollo.service.aggregation;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.component.ItemStoreException;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class AggregationStore extends ItemStore<AggregationType> {
  
  private static final Logger LOG = LoggerFactory.getLogger(AggregationStore.class);
  
  public static final String SESSIONIZE = "sessionize";

  @Inject
  public AggregationStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    // Items are stored under this base path. The reader and writer share the mapper, so a stored
    // definition reads back as the same AggregationType.
    super(curator, metricRegistry, "/aggregations",
        ItemReaders.newJacksonReader(mapper, AggregationType.class),
        ItemWriters.newJacksonWriter(mapper, AggregationType.class));
  }
  
  @Override
  @WhenReady
  public void init(com.ixsadex.apollo.component.CuratorComponent curator) {
    // The inherited client field is set here, before register reads or writes the store.
    this.curatorFramework = curator.get();
    register(createSessionization());
  }

  private void register(AggregationType aggregation) {
    ItemReadStore.ItemAndVersion<AggregationType> item = getItem(aggregation.id);
    // An existing item with this id is left as it is, even if it differs from the built-in
    // definition, so seeding only happens on the first start.
    if (item.isPresent())
      return;
    try {
      putItem(aggregation.id, aggregation);
    } catch (ItemStoreException ise) {
      // A failed write is logged rather than thrown, so init still completes.
      LOG.warn("Failed to register '"+aggregation.id+"'", ise);
    }
  }
  
  public static AggregationType createSessionization() {
    // Create sessionized event aggregation, to compute session_id:
    List<FunctionSpec> funcs = new ArrayList<FunctionSpec>();
    // The "sessionize" function reads timestamp_tdt and writes its result into the event field
    // session_id_s.
    FunctionSpec spec = new FunctionSpec(
        "sessionize",
        Collections.singletonList("timestamp_tdt"),
        "event:session_id_s",
        null);
    funcs.add(spec);
    Map<String,Object> params = new HashMap<String,Object>();
    // This script emits each sessionized event under its group key.
    params.put("aggregateScript", "/* emit sessionized raw events: */\n"
        + "$.emit(key, event);");
    spec = new FunctionSpec(
        "script",
        Collections.<String>emptyList(),
        null,
        params);
    funcs.add(spec);
    Map<String,String> aggparams = new HashMap<String,String>();
    // At finish, the result for each key is discarded.
    aggparams.put("finishScript", "$.discardResult(key);");
    // Events are grouped by user_id_s and sorted by ascending timestamp over all time up to now.
    // Output goes through the "_aggregation_default" pipeline with no rollup, and source events
    // are kept with catch-up enabled.
    AggregationType aggregation = new AggregationType.AggregationTypeBuilder()
        .setId(SESSIONIZE)
        .setGroupingFields(Arrays.asList("user_id_s"))
        .setSignalTypes(null)
        .setSelectQuery(null)
        .setSort("timestamp_tdt asc")
        .setTimeRange("[* TO NOW]")
        .setOutputPipeline("_aggregation_default")
        .setOutputCollection(null)
        .setRollupPipeline(null)
        .setRollupAggregator(null)
        .setAggregator("special")
        .setSourceRemove(false)
        .setSourceCatchup(true)
        .setOutputRollup(false)
        .setAggregates(funcs)
        .setParams(aggparams)
        .build();
    return aggregation;
  }
}
