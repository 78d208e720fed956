/*
 * A mutable pair of query text and a float weight. CompareQueryResult sorts these highest weight
 * first.
 */
package com.ixsadex.apollo.common.recommendation;

/**
 * A query and its weight.
 */
public class QueryResult {

  private String query;
  /**
   * A float, unlike DocumentResult's double weight, so a weight copied across widens to double.
   */
  private float weight;

  public QueryResult() { }

  public QueryResult(String query, float weight) {
    this.query = query;
    this.weight = weight;
  }

  public String getQuery() { return query; }
  public void setQuery(String query) { this.query = query; }
  public float getWeight() { return weight; }
  public void setWeight(float weight) { this.weight = weight; }

  @Override
  public String toString() {
    return "QueryResult{query=" + query + ", weight=" + weight + "}";
  }
}
