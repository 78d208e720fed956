package com.ixsadex.apollo.aggregation;

import java.util.List;
import java.util.Map;

/**
 * One aggregate of an {@link AggregationType}: the function type, the fields it reads, the field it
 * writes and its parameters. The target is kept as written, e.g. "event:session_id_s"; the prefix
 * is read by {@link AggregatorFunction}. Functions that disable themselves set {@link #type} to
 * "noop" on this very object.
 */
public class FunctionSpec {

  public String type;
  public List<String> sourceFields;
  public String targetField;
  public Map<String, Object> params;

  public FunctionSpec() {
  }

  public FunctionSpec(String type, List<String> sourceFields, String targetField, Map<String, Object> params) {
    this.type = type;
    this.sourceFields = sourceFields;
    this.targetField = targetField;
    this.params = params;
  }

  @Override
  public String toString() {
    return "FunctionSpec [type=" + type + ", sourceFields=" + sourceFields + ", targetField=" + targetField
        + ", params=" + params + "]";
  }
}
