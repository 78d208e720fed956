package com.ixsadex.apollo.service.recommendation.solr;

import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.service.recommendation.RecommendationConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.common.SolrDocument;

/**
 * Sums the weights of streamed aggregate documents per rolled-up item, reading the default rollup
 * and weight fields of RecommendationConfig.
 */
public class SolrAggregateCallback extends StreamingResponseCallback {

    private final Map<Object, DocumentResult> results = new LinkedHashMap<>();

    /**
     * Documents without the rollup value or a numeric weight are skipped.
     */
    @Override
    public void streamSolrDocument(SolrDocument solrDocument) {
        Object docId = solrDocument.getFirstValue(RecommendationConfig.DEFAULT_ROLLUP_FIELD);
        Object weightValue = solrDocument.getFirstValue(RecommendationConfig.DEFAULT_ROLLUP_WEIGHT_FIELD);
        double weight;
        if (weightValue instanceof Number) {
            weight = ((Number) weightValue).doubleValue();
        } else {
            try {
                weight = Double.parseDouble(String.valueOf(weightValue));
            } catch (NumberFormatException e) {
                return;
            }
        }
        if (null == docId) {
            return;
        }
        DocumentResult result = results.get(docId);
        if (null == result) {
            results.put(docId, new DocumentResult(docId, weight));
        } else {
            result.setWeight(result.getWeight() + weight);
        }
    }

    @Override
    public void streamDocListInfo(long numFound, long start, Float maxScore) {
        // nothing to do: only the documents matter
    }

    /**
     * The items ordered by summed weight, highest first; equal weights in stream order.
     */
    public Map<Object, DocumentResult> getResults() {
        List<DocumentResult> sorted = new ArrayList<>(results.values());
        Collections.sort(sorted, new Comparator<DocumentResult>() {
            @Override
            public int compare(DocumentResult first, DocumentResult second) {
                return Double.compare(second.getWeight(), first.getWeight());
            }
        });
        Map<Object, DocumentResult> ordered = new LinkedHashMap<>();
        for (DocumentResult result : sorted) {
            ordered.put(result.getDocId(), result);
        }
        return ordered;
    }
}
