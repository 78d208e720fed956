package com.ixsadex.apollo.common.recommendation;

/**
 * The request parameters (null when not echoed) and the handler's total time in milliseconds.
 */
public class ResponseHeader {

  private RecommenderQueryParams queryParams;
  private long totalTime;

  public RecommenderQueryParams getQueryParams() { return queryParams; }
  public void setQueryParams(RecommenderQueryParams queryParams) { this.queryParams = queryParams; }
  public long getTotalTime() { return totalTime; }
  public void setTotalTime(long totalTime) { this.totalTime = totalTime; }

  @Override
  public String toString() {
    return "ResponseHeader{queryParams=" + queryParams + ", totalTime=" + totalTime + "}";
  }
}
