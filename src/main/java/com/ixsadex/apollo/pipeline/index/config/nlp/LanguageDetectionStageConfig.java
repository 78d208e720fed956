package com.ixsadex.apollo.pipeline.index.config.nlp;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.List;

/**
 * A stage that detects the language of the text in the source fields.
 */
public class LanguageDetectionStageConfig extends StageConfig {
    private List<String> sourceFields;
    /** "document": one language for all source fields together; the tree passes only this value. */
    private String mode;
    /** Field that receives the language code; null means the stage's default. */
    private String targetField;
    /** Detections below this confidence are dropped; null means the stage's default. */
    private Double minConfidence;

    private LanguageDetectionStageConfig() {
        super(null);
    }

    public LanguageDetectionStageConfig(String id, List<String> sourceFields, String mode, String targetField,
                                        Double minConfidence) {
        super(id);
        this.sourceFields = sourceFields;
        this.mode = mode;
        this.targetField = targetField;
        this.minConfidence = minConfidence;
    }
}
