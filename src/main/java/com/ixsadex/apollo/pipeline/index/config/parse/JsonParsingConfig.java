package com.ixsadex.apollo.pipeline.index.config.parse;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.List;

/**
 * A stage that turns a JSON document into fields. The callers pass only nulls (defaults); the
 * names are chosen here.
 */
public class JsonParsingConfig extends StageConfig {
    /** Field of the JSON object that becomes the document id. */
    private String idField;
    /** Path of an array whose elements each become one document; null keeps one document. */
    private String splitPath;
    /** Whether nested objects become dotted field names. */
    private Boolean flatten;
    private List<String> contentTypes;

    private JsonParsingConfig() {
        super(null);
    }

    public JsonParsingConfig(String id, String idField, String splitPath, Boolean flatten, List<String> contentTypes) {
        super(id);
        this.idField = idField;
        this.splitPath = splitPath;
        this.flatten = flatten;
        this.contentTypes = contentTypes;
    }
}
