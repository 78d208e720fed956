/*
 * Turns each document streamed by a SolrJ query into a SolrVertex and appends it to a list in
 * arrival order, which getResults returns; hit-count metadata is ignored.
 */
package com.ixsadex.apollo.solr;

import com.ixsadex.apollo.graphs.SolrElement;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.tinkerpop.blueprints.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.common.SolrDocument;

public class SolrDocumentCallback extends StreamingResponseCallback {

  private List<Element> results = new ArrayList<>();

  @Override
  public void streamSolrDocument(SolrDocument solrDocument) {
    // Insertion-ordered copy keeps the document's field order in the vertex.
    Map<String, Object> fields = new LinkedHashMap<>();
    for (Map.Entry<String,Object> entry : solrDocument.entrySet()) {
      fields.put(entry.getKey(), entry.getValue());
    }
    String elementID = SolrElement.getElementID(fields);
    results.add(new SolrVertex(fields, elementID));
  }

  @Override
  public void streamDocListInfo(long numFound, long start, Float maxScore) {
    // noop - don't care about this stuff
  }

  public List<Element> getResults() {
    // Returns the live list, so later streamed documents still append to it.
    return this.results;
  }
}
