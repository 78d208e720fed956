package com.ixsadex.apollo.pipeline.index.config.route;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The final stage that sends documents to Solr. Only the buffering flag and the rules are fixed by
 * the callers; the other names are chosen here.
 */
public class SolrIndexStageConfig extends StageConfig {
    /** Target collection; null means the collection of the job that runs the pipeline. */
    private String collection;
    /** Extra Solr update request parameters. */
    private Map<String, String> solrParams;
    /** Document field used as the Solr id; null means "id". */
    private String idField;
    /** Whether documents go through the buffering Solr client. */
    private boolean bufferDocuments;
    /** Rules applied to fields the Solr schema does not know. */
    private List<FieldMappingRule> unknownFieldRules;

    private SolrIndexStageConfig() {
        super(null);
    }

    public SolrIndexStageConfig(String id, String collection, Map<String, String> solrParams, String idField,
                                boolean bufferDocuments, FieldMappingRule... unknownFieldRules) {
        super(id);
        this.collection = collection;
        this.solrParams = solrParams;
        this.idField = idField;
        this.bufferDocuments = bufferDocuments;
        this.unknownFieldRules = Arrays.asList(unknownFieldRules);
    }
}
