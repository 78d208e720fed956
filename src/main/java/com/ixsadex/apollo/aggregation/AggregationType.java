package com.ixsadex.apollo.aggregation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The definition of an aggregation job, stored as JSON by AggregationStore. Events of the
 * {@link #signalTypes} (type_s) selected by {@link #selectQuery} and {@link #timeRange}, in
 * {@link #sort} order, are grouped by the values of {@link #groupingFields}; each group runs the
 * {@link #aggregates} in the aggregator named {@link #aggregator}. The output options tell the job
 * runner where the results go. {@link #params} holds the aggregator's own settings, e.g. the
 * initScript, startScript, aggregateScript and finishScript.
 */
public class AggregationType {

  public String id;
  public List<String> groupingFields;
  public List<String> signalTypes;
  public String selectQuery;
  public String sort;
  public String timeRange;
  public String outputPipeline;
  public String outputCollection;
  public String rollupPipeline;
  public String rollupAggregator;
  public String aggregator;
  public boolean sourceRemove;
  public boolean sourceCatchup;
  public boolean outputRollup;
  public List<FunctionSpec> aggregates = new ArrayList<FunctionSpec>();
  public Map<String, String> params = new HashMap<String, String>();

  public AggregationType() {
  }

  /** The named aggregator parameter, or null if absent. */
  public String getParameter(String name) {
    return params == null ? null : params.get(name);
  }

  /** The aggregator parameters, never null. */
  @JsonIgnore
  public Map<String, String> getParamMap() {
    return params == null ? Collections.<String, String>emptyMap() : params;
  }

  /**
   * The name results are tagged with (aggr_type_s): the name of the aggregator that runs the type,
   * or the type's own aggregator setting when none is given.
   */
  public static String getAggregationName(String aggregatorName, AggregationType type) {
    return aggregatorName != null ? aggregatorName : type.aggregator;
  }

  @Override
  public String toString() {
    return "AggregationType [id=" + id + ", aggregator=" + aggregator + ", groupingFields=" + groupingFields
        + ", aggregates=" + aggregates + ", params=" + params + "]";
  }

  public static class AggregationTypeBuilder {

    private final AggregationType type = new AggregationType();

    public AggregationTypeBuilder setId(String id) {
      type.id = id;
      return this;
    }

    public AggregationTypeBuilder setGroupingFields(List<String> groupingFields) {
      type.groupingFields = groupingFields;
      return this;
    }

    public AggregationTypeBuilder setSignalTypes(List<String> signalTypes) {
      type.signalTypes = signalTypes;
      return this;
    }

    public AggregationTypeBuilder setSelectQuery(String selectQuery) {
      type.selectQuery = selectQuery;
      return this;
    }

    public AggregationTypeBuilder setSort(String sort) {
      type.sort = sort;
      return this;
    }

    public AggregationTypeBuilder setTimeRange(String timeRange) {
      type.timeRange = timeRange;
      return this;
    }

    public AggregationTypeBuilder setOutputPipeline(String outputPipeline) {
      type.outputPipeline = outputPipeline;
      return this;
    }

    public AggregationTypeBuilder setOutputCollection(String outputCollection) {
      type.outputCollection = outputCollection;
      return this;
    }

    public AggregationTypeBuilder setRollupPipeline(String rollupPipeline) {
      type.rollupPipeline = rollupPipeline;
      return this;
    }

    public AggregationTypeBuilder setRollupAggregator(String rollupAggregator) {
      type.rollupAggregator = rollupAggregator;
      return this;
    }

    public AggregationTypeBuilder setAggregator(String aggregator) {
      type.aggregator = aggregator;
      return this;
    }

    public AggregationTypeBuilder setSourceRemove(boolean sourceRemove) {
      type.sourceRemove = sourceRemove;
      return this;
    }

    public AggregationTypeBuilder setSourceCatchup(boolean sourceCatchup) {
      type.sourceCatchup = sourceCatchup;
      return this;
    }

    public AggregationTypeBuilder setOutputRollup(boolean outputRollup) {
      type.outputRollup = outputRollup;
      return this;
    }

    public AggregationTypeBuilder setAggregates(List<FunctionSpec> aggregates) {
      type.aggregates = aggregates;
      return this;
    }

    public AggregationTypeBuilder setParams(Map<String, String> params) {
      type.params = params;
      return this;
    }

    public AggregationType build() {
      return type;
    }
  }
}
