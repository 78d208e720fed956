package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.pipeline.index.config.LoggingIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.nlp.LanguageDetectionStageConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.CsvParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.JsonParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The settings of one stage of an index pipeline. Stages are stored as JSON, alone or inside a
 * Pipeline, with a "type" property naming the stage class, so they read back as their own class.
 * Fields are (de)serialised directly; each subclass has a private no-argument constructor for
 * Jackson.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = LoggingIndexStageConfig.class, name = "logging"),
        @JsonSubTypes.Type(value = TikaParsingConfig.class, name = "tika-parser"),
        @JsonSubTypes.Type(value = CsvParsingConfig.class, name = "csv-parser"),
        @JsonSubTypes.Type(value = JsonParsingConfig.class, name = "json-parser"),
        @JsonSubTypes.Type(value = SolrIndexStageConfig.class, name = "solr-index"),
        @JsonSubTypes.Type(value = FieldMappingConfig.class, name = "field-mapping"),
        @JsonSubTypes.Type(value = LanguageDetectionStageConfig.class, name = "language-detection")
})
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public abstract class StageConfig {
    /** Null for a stage that exists only inside one pipeline. */
    protected String id;

    protected StageConfig(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
