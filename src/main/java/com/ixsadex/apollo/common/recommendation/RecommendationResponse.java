/*
 * Generic over the item type, so the same wrapper can carry DocumentResults, QueryResults or other
 * items. Timing and the echoed parameters sit in the header and the debug details.
 */
package com.ixsadex.apollo.common.recommendation;

import java.util.List;

/**
 * A header, the recommended items (JSON "items"; setDocResults and getItems share the one list)
 * and optional debug details.
 */
public class RecommendationResponse<T> {

  private ResponseHeader responseHeader;
  private List<T> items;
  /**
   * When left null, toString prints "debugInfo=null".
   */
  private RecommendationDebugQuery debugInfo;

  public RecommendationResponse() { }

  public RecommendationResponse(ResponseHeader responseHeader, List<T> items, RecommendationDebugQuery debugInfo) {
    this.responseHeader = responseHeader;
    // The list is stored as passed, not copied, so later changes the caller makes to it show in
    // the response.
    this.items = items;
    this.debugInfo = debugInfo;
  }

  public ResponseHeader getResponseHeader() { return responseHeader; }
  public void setResponseHeader(ResponseHeader responseHeader) { this.responseHeader = responseHeader; }
  public List<T> getItems() { return items; }
  public void setItems(List<T> items) { this.items = items; }
  /**
   * Sets the same field as setItems. Whichever of the two is called last decides what getItems
   * returns.
   */
  public void setDocResults(List<T> docResults) { this.items = docResults; }
  public RecommendationDebugQuery getDebugInfo() { return debugInfo; }
  public void setDebugInfo(RecommendationDebugQuery debugInfo) { this.debugInfo = debugInfo; }

  @Override
  public String toString() {
    return "RecommendationResponse{responseHeader=" + responseHeader + ", items=" + items + ", debugInfo=" + debugInfo + "}";
  }
}
