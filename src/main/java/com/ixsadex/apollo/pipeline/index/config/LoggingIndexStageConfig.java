package com.ixsadex.apollo.pipeline.index.config;

import com.ixsadex.apollo.pipeline.StageConfig;

/**
 * A stage that logs each document passing through it.
 */
public class LoggingIndexStageConfig extends StageConfig {
    /**
     * True logs every field of the document, false only its id. The tree always passes true and
     * does not name this flag.
     */
    private boolean detailed;

    private LoggingIndexStageConfig() {
        super(null);
    }

    public LoggingIndexStageConfig(String id, boolean detailed) {
        super(id);
        this.detailed = detailed;
    }
}
