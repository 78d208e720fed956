/*
 * Accumulates pairwise covariance, or correlation, over two or more numeric source fields and
 * writes one value per field pair as source1.source2.target. Each event becomes a row that updates
 * a StorelessCovariance held in the result under a hidden per-instance field, with a row counter
 * beside it; correlation also feeds one StandardDeviation per field from the same row.
 * finishResult, or the per-event path when toEvent is set, turns these accumulators into output
 * fields and removes them, so a later event on that object would start fresh accumulators.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.HashMap;

import org.apache.commons.math3.stat.correlation.StorelessCovariance;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

/** Pairwise covariance or correlation of source fields, stored as
 * <code>source1.source2.target</code> fields. */
public class CovarianceFunction extends AggregatorFunction {
  /**
   * Values of spec.type that processEvent and finishResult switch on; any other type, including
   * the noop set by the constructor, makes both do nothing.
   */
  public static final String F_COVARIANCE  = "covariance";
  public static final String F_CORRELATION = "correlation";

  protected String targetCovField;

  public CovarianceFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
    // Covariance needs at least one pair of fields; with fewer, the type becomes noop so no later
    // call touches event or result.
    if (spec.sourceFields.size() < 2) {
      LOG.warn("invalid sourceFields.size()=" + spec.sourceFields.size() + ", should be >= 2, disabling.");
      spec.type = "noop";
    }
    // Prefixing the instance hash keeps two functions with the same target from sharing an
    // accumulator, e.g. hash 12345 and target r give _12345r_cov_.
    targetCovField = "_" + this.hashCode() + spec.targetField + "_cov_";
  }

  @Override
  public boolean processEvent(String key, Aggregatable result, Aggregatable event) {
    switch (spec.type) {
      case F_COVARIANCE: cov(key, result, event); break;
      case F_CORRELATION: corr(key, result, event); break;
    }
    return true;
  }

  /**
   * Builds one observation in sourceFields order: numbers are used as is, other values are parsed
   * as doubles, and missing or unparseable values become 0. Returns null only when no field gave a
   * number, so a=3, b="x" yields [3.0, 0.0] but two missing fields skip the event.
   */
  private double[] getCovarianceRow(String key, Aggregatable result, Aggregatable event) {
    double[] res = new double[sourceFields.size()];
    boolean valid = false;
    for (int i = 0; i < sourceFields.size(); i++) {
      Object v = getFirstFieldValue(event, result, sourceFields.get(i), fromEvent);
      if (v == null) {
        res[i] = 0;
      } else {
        if (v instanceof Number) {
          res[i] = ((Number)v).doubleValue();
          valid = true;
        } else {
          try {
            Double d = Double.parseDouble(String.valueOf(v));
            res[i] = d;
            valid = true;
          } catch (Exception e) {
            res[i] = 0.0;
          }
        }
      }
    }
    if (!valid) {
      return null;
    } else {
      return res;
    }
  }

  public double[] cov(String key, Aggregatable result, Aggregatable event) {
    double[] row = getCovarianceRow(key, result, event);
    if (row == null) {
      return null;
    }
    StorelessCovariance ss = (StorelessCovariance)result.getFirstFieldValue(targetCovField);
    if (ss == null) {
      ss = new StorelessCovariance(sourceFields.size());
      result.addField(targetCovField, ss);
    }
    ss.increment(row);
    // The counter rises once per accumulator increment, so it equals the row count that cov_finish
    // checks.
    Integer cnt = (Integer)result.getFirstFieldValue(targetCounterField);
    int count = (cnt != null ? cnt.intValue() : 0);
    count++;
    result.setField(targetCounterField, count);
    // With toEvent, the event is finished with the result's running counter and accumulator.
    if (toEvent) {
      event.setField(targetCounterField, count);
      event.addField(targetCovField, ss);
    }
    // Correlation is finished by corr instead, after its standard deviations take this row.
    if (spec.type.equals(F_COVARIANCE) && toEvent) {
      cov_finish(key, event, true);
    }
    return row;
  }

  public void corr(String key, Aggregatable result, Aggregatable event) {
    double[] row = cov(key, result, event);
    if (row == null) {
      return;
    }
    @SuppressWarnings("unchecked")
    HashMap<String, StandardDeviation> stdevs = (HashMap<String, StandardDeviation>)result.getFirstFieldValue(targetStatField);
    // Created once per result and fed the same row as the covariance, so missing values count as 0
    // here too.
    if (stdevs == null) {
      stdevs = new HashMap<>();
      for (String f : sourceFields) {
        stdevs.put(f, new StandardDeviation());
      }
      result.addField(targetStatField, stdevs);
    }
    for (int i = 0; i < sourceFields.size(); i++) {
      StandardDeviation sd = stdevs.get(sourceFields.get(i));
      sd.increment(row[i]);
    }
    if (toEvent) {
      event.addField(targetStatField, stdevs);
      corr_finish(key, event);
    }
  }

  @Override
  public void finishResult(String key, Aggregatable result) {
    switch (spec.type) {
    case F_COVARIANCE: cov_finish(key, result, true); break;
    case F_CORRELATION: corr_finish(key, result); break;
    }
  }

  /** Return stored covariance as a result from intermediate object. */
  public StorelessCovariance cov_finish(String key, Aggregatable result, boolean store) {
    Integer cnt = (Integer)result.getFirstFieldValue(targetCounterField);
    if (cnt == null) {
      return null;
    }
    result.removeFields(targetCounterField);
    StorelessCovariance ss = (StorelessCovariance)result.getFirstFieldValue(targetCovField);
    if (ss == null) {
      return null;
    }
    result.removeFields(targetCovField);
    int count = (cnt != null ? cnt.intValue() : 0);
    // Both hidden fields are already removed, so an undersized result is cleared without output;
    // the covariance matrix needs at least two rows.
    if (count < 2) {
      return null;
    }
    if (!store) {
      return ss;
    }
    double[][] data = ss.getData();
    // store all covariances
    for (int i = 0; i < sourceFields.size(); i++) {
      for (int j = i + 1; j < sourceFields.size(); j++) {
        // Only the upper triangle is written since the matrix is symmetric: fields a, b, c with
        // target t give a.b.t, a.c.t and b.c.t.
        result.addField(sourceFields.get(i) + "." + sourceFields.get(j) + "." + targetField, data[i][j]);
      }
    }
    return ss;
  }

  public void corr_finish(String key, Aggregatable result) {
    // With store false this only fetches and clears the accumulator; the stat map is removed even
    // when either piece is missing.
    StorelessCovariance ss = cov_finish(key, result, false);
    @SuppressWarnings("unchecked")
    HashMap<String, StandardDeviation> stddevs = (HashMap<String, StandardDeviation>)result.getFirstFieldValue(targetStatField);
    result.removeFields(targetStatField);
    if (ss == null) {
      return;
    }
    if (stddevs == null) {
      return;
    }
    double[][] data = ss.getData();
    // store all correlations
    for (int i = 0; i < sourceFields.size(); i++) {
      for (int j = i + 1; j < sourceFields.size(); j++) {
        double devX = stddevs.get(sourceFields.get(i)).getResult();
        double devY = stddevs.get(sourceFields.get(j)).getResult();
        double res;
        // A constant field has zero deviation, so its correlations become NaN; otherwise e.g.
        // covariance 2 with deviations 1 and 2 gives 1.0.
        if (devX == 0.0 || devY == 0.0) {
          res = Double.NaN;
        } else {
          res = data[i][j] / (devX * devY);
        }
        result.addField(sourceFields.get(i) + "." + sourceFields.get(j) + "." + targetField, res);
      }
    }
  }
}
