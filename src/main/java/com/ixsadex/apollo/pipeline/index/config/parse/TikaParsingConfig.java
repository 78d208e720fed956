package com.ixsadex.apollo.pipeline.index.config.parse;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.List;

/**
 * A stage that parses a document's raw bytes with Tika. The callers fix only the argument order
 * and, through the stage ids "conn_tika" and "tika_content_csv_disabled_stage", that the fifth
 * argument switches the extracted content and the eleventh CSV parsing; the other names are
 * chosen here. A null reference means the stage's default.
 */
public class TikaParsingConfig extends StageConfig {
    private boolean addMetadata;
    private boolean includeImages;
    private boolean flattenCompound;
    private boolean includeContent;
    private String contentField;
    private List<String> includeContentTypes;
    private Integer maxContentLength;
    private boolean keepOriginal;
    private boolean returnXml;
    private boolean parseCsv;
    private String charset;

    private TikaParsingConfig() {
        super(null);
    }

    public TikaParsingConfig(String id, boolean addMetadata, boolean includeImages, boolean flattenCompound,
                             boolean includeContent, String contentField, List<String> includeContentTypes,
                             Integer maxContentLength, boolean keepOriginal, boolean returnXml, boolean parseCsv,
                             String charset) {
        super(id);
        this.addMetadata = addMetadata;
        this.includeImages = includeImages;
        this.flattenCompound = flattenCompound;
        this.includeContent = includeContent;
        this.contentField = contentField;
        this.includeContentTypes = includeContentTypes;
        this.maxContentLength = maxContentLength;
        this.keepOriginal = keepOriginal;
        this.returnXml = returnXml;
        this.parseCsv = parseCsv;
        this.charset = charset;
    }
}
