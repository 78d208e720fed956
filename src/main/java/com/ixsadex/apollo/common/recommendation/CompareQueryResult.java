/*
 * Sorts QueryResults by weight, highest first, by passing them to Float.compare in swapped order.
 * Weights 0.5 and 0.9 sort as 0.9, then 0.5.
 */
package com.ixsadex.apollo.common.recommendation;

import java.util.Comparator;

/**
 * Highest weight first.
 */
public class CompareQueryResult implements Comparator<QueryResult> {

  @Override
  public int compare(QueryResult first, QueryResult second) {
    return Float.compare(second.getWeight(), first.getWeight());
  }
}
