package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;

/**
 * Holds the stage that ends the default index pipelines. Only this constant is used in the tree;
 * no pipelines of its own are registered here.
 */
public final class DefaultIndexPipelineRegistrar {

    /** Sends documents to the job's own collection, unbuffered, with no rules for unknown fields. */
    public static final StageConfig DEFAULT_SOLR_STAGE = new SolrIndexStageConfig("solr_default", null, null, null, false);

    private DefaultIndexPipelineRegistrar() {
    }
}
