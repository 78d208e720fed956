/*
 * Holds the parameters of three request kinds, with one constructor for each kind. Each
 * constructor leaves the fields it does not take at their defaults: null, 0 or false. toString
 * prints every field, so an echoed header shows which fields a request set.
 */
package com.ixsadex.apollo.common.recommendation;

import java.util.List;

/**
 * The parameters of one recommendation request, echoed back in the response header.
 */
public class RecommenderQueryParams {

  private String query;
  private String docId;
  private List<String> filterQueries;
  /**
   * rows and aggrRows are primitive ints, so a count that was never given reads as 0 and cannot be
   * told apart from an explicit 0.
   */
  private int rows;
  private int aggrRows;
  private String collection;
  private String aggrType;
  private boolean debug;
  private int shinglesLimit;
  private int termsLimit;

  public RecommenderQueryParams() { }

  /**
   * Items for a query.
   */
  public RecommenderQueryParams(String query, List<String> filterQueries, Integer rows, Integer aggrRows,
                                String collection, String aggrType, Boolean debug) {
    this.query = query;
    this.filterQueries = filterQueries;
    // The Integer arguments are unboxed here. A null rows throws NullPointerException on this
    // line, as does a null aggrRows on the next line or a null debug below.
    this.rows = rows;
    this.aggrRows = aggrRows;
    this.collection = collection;
    this.aggrType = aggrType;
    this.debug = debug;
  }

  /**
   * Queries for a document.
   */
  public RecommenderQueryParams(String docId, int rows, String collection, String aggrType) {
    // rows is the only count set here. aggrRows, shinglesLimit and termsLimit stay 0, query and
    // filterQueries stay null, and debug stays false.
    this.docId = docId;
    this.rows = rows;
    this.collection = collection;
    this.aggrType = aggrType;
  }

  /**
   * Items for a document.
   */
  public RecommenderQueryParams(String docId, int aggrRows, int rows, String collection, int shinglesLimit,
                                int termsLimit, String aggrType) {
    this.docId = docId;
    // aggrRows is the second argument, ahead of rows. So new RecommenderQueryParams("d1", 50, 10,
    // ...) sets aggrRows to 50 and rows to 10. query and filterQueries stay null and debug stays
    // false.
    this.aggrRows = aggrRows;
    this.rows = rows;
    this.collection = collection;
    this.shinglesLimit = shinglesLimit;
    this.termsLimit = termsLimit;
    this.aggrType = aggrType;
  }

  public String getQuery() { return query; }
  public void setQuery(String query) { this.query = query; }
  public String getDocId() { return docId; }
  public void setDocId(String docId) { this.docId = docId; }
  public List<String> getFilterQueries() { return filterQueries; }
  public void setFilterQueries(List<String> filterQueries) { this.filterQueries = filterQueries; }
  public int getRows() { return rows; }
  public void setRows(int rows) { this.rows = rows; }
  public int getAggrRows() { return aggrRows; }
  public void setAggrRows(int aggrRows) { this.aggrRows = aggrRows; }
  public String getCollection() { return collection; }
  public void setCollection(String collection) { this.collection = collection; }
  public String getAggrType() { return aggrType; }
  public void setAggrType(String aggrType) { this.aggrType = aggrType; }
  public boolean isDebug() { return debug; }
  /**
   * Takes a primitive boolean, while the items-for-a-query constructor takes a Boolean that it
   * unboxes.
   */
  public void setDebug(boolean debug) { this.debug = debug; }
  public int getShinglesLimit() { return shinglesLimit; }
  public void setShinglesLimit(int shinglesLimit) { this.shinglesLimit = shinglesLimit; }
  public int getTermsLimit() { return termsLimit; }
  public void setTermsLimit(int termsLimit) { this.termsLimit = termsLimit; }

  @Override
  public String toString() {
    return "RecommenderQueryParams{query=" + query + ", docId=" + docId + ", filterQueries=" + filterQueries
        + ", rows=" + rows + ", aggrRows=" + aggrRows + ", collection=" + collection + ", aggrType=" + aggrType
        + ", debug=" + debug + ", shinglesLimit=" + shinglesLimit + ", termsLimit=" + termsLimit + "}";
  }
}
