/*
 * A mutable pair of a document id and a double weight, read and written through bean accessors.
 * toString prints both fields.
 */
package com.ixsadex.apollo.common.recommendation;

/**
 * A recommended document id and its summed weight.
 */
public class DocumentResult {

  /**
   * Typed Object rather than String, so the id keeps whatever type it was given.
   */
  private Object docId;
  private double weight;

  public DocumentResult() { }

  public DocumentResult(Object docId, double weight) {
    this.docId = docId;
    this.weight = weight;
  }

  public Object getDocId() { return docId; }
  public void setDocId(Object docId) { this.docId = docId; }
  public double getWeight() { return weight; }
  public void setWeight(double weight) { this.weight = weight; }

  @Override
  public String toString() {
    return "DocumentResult{docId=" + docId + ", weight=" + weight + "}";
  }
}
