package com.ixsadex.apollo.common.recommendation;

import java.util.List;
import java.util.Map;

/**
 * Debug details of a request: the Solr time, the Solr parameters as sent, and the total time.
 */
public class RecommendationDebugQuery {

  private long queryTime;
  private Map<String, List<String>> solrParams;
  private long aggrTime;

  public long getQueryTime() { return queryTime; }
  public void setQueryTime(long queryTime) { this.queryTime = queryTime; }
  public Map<String, List<String>> getSolrParams() { return solrParams; }
  public void setSolrParams(Map<String, List<String>> solrParams) { this.solrParams = solrParams; }
  public long getAggrTime() { return aggrTime; }
  public void setAggrTime(long aggrTime) { this.aggrTime = aggrTime; }

  @Override
  public String toString() {
    return "RecommendationDebugQuery{queryTime=" + queryTime + ", solrParams=" + solrParams + ", aggrTime=" + aggrTime + "}";
  }
}
