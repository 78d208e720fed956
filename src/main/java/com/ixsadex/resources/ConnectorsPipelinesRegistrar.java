/*
 * Declares the named stage configurations and index pipelines that connectors use, and hands them
 * to the base registrar through two overridden hooks. One hook returns the standalone stages
 * C_LOGGING and C_TIKA; the other returns nine pipelines. Every pipeline except Discard ends in
 * the shared DefaultIndexPipelineRegistrar.DEFAULT_SOLR_STAGE. Several pipelines reuse the same
 * static stage objects, so editing one constant changes every pipeline that lists it. The injected
 * stores and mapper pass straight through to the superclass.
 */
package com.ixsadex.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.AbstractIndexPipelineRegistrar;
import com.ixsadex.apollo.pipeline.index.DefaultIndexPipelineRegistrar;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStore;
import com.ixsadex.apollo.pipeline.index.IndexStageConfigStore;
import com.ixsadex.apollo.pipeline.index.config.LoggingIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.nlp.LanguageDetectionStageConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.CsvParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.JsonParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.utils.FieldMappingUtil;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound as a singleton, so one registrar per injector is created, and with it one copy of the
 * instance-level LOGGING_PIPELINE.
 */
@AutoBindSingleton()
public class ConnectorsPipelinesRegistrar extends AbstractIndexPipelineRegistrar {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectorsPipelinesRegistrar.class);

    private static final StageConfig C_LOGGING = new LoggingIndexStageConfig("conn_logging", true);
    private static final StageConfig C_TIKA = new TikaParsingConfig("conn_tika", true, false, true, true, null, null, null, true, false, true, null);
    private static final StageConfig C_SOLR_BUFFER = new SolrIndexStageConfig("solr_buffer_enabled", null, null, null, true, new FieldMappingRule("/(^.*)$", "$1_txt", FieldMappingRule.Operation.MOVE));
    /**
     * Same parser arguments as C_TIKA except the fifth and eleventh flags, which are false here;
     * this variant, not C_TIKA, feeds the Documents_Parsing, debug logging and Source_Code
     * pipelines.
     */
    private static final StageConfig C_TIKA_CSV_CONTENT_DISABLED = new TikaParsingConfig("tika_content_csv_disabled_stage", true, false, true, false, null, null, null, true, false, false, null);
    /**
     * Mapping stage with null rule arguments, placed between the first step and the Solr stage in
     * the Logstash, Default_Data, JSON and CSV pipelines.
     */
    private static final StageConfig C_EMPTY_MAPPING = new FieldMappingConfig("empty_field_mapper", null, null);
    /**
     * Every option after the id is passed as null, here and in the JSON stage below.
     */
    private static final StageConfig C_DEFAULT_CSV_STAGE = new CsvParsingConfig("csv_parse_stage_default", null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    private static final StageConfig C_DEFAULT_JSON_STAGE = new JsonParsingConfig("json_parse_stage_default", null, null, null, null);
    /**
     * Reads the content and title fields; shared by both document-parsing pipelines, so a change
     * here affects the debug variant too.
     */
    private static final StageConfig C_LANGUAGE_DETECTION_STAGE = new LanguageDetectionStageConfig("conn_language_detection", Arrays.asList("content", "title"), "document", null, null);

    /**
     * Stages are listed in the order documents pass through them: Tika parsing, dynamic field
     * mapping, then the shared default Solr stage.
     */
    private static final Pipeline SOLR_PIPELINE =
            new Pipeline("conn_solr", Arrays.asList(
                    C_TIKA,
                    FieldMappingUtil.dynamicFieldMapping(),
                    DefaultIndexPipelineRegistrar.DEFAULT_SOLR_STAGE
            ));
    /**
     * Built from a name alone with no stage list given here, unlike every other pipeline in this
     * class.
     */
    private static final Pipeline NOOP_PIPELINE = new Pipeline("Discard");

    /**
     * Same four steps as DOCUMENTS_PARSING_PIPELINE, in the same order, but with a logging stage
     * with a null id before each one, so each intermediate state of a document passes through a
     * logger; unlike the others it is an instance field.
     */
    private final Pipeline LOGGING_PIPELINE = new Pipeline("Documents_Parsing_debug_logging", Arrays.asList(
            new LoggingIndexStageConfig(null, true),
            C_TIKA_CSV_CONTENT_DISABLED,
            new LoggingIndexStageConfig(null, true),
            FieldMappingUtil.dynamicFieldMapping(),
            new LoggingIndexStageConfig(null, true),
            C_LANGUAGE_DETECTION_STAGE,
            new LoggingIndexStageConfig(null, true),
            DefaultIndexPipelineRegistrar.DEFAULT_SOLR_STAGE
    ));

    /**
     * The Logstash field configuration runs first, then the empty mapper, then Solr.
     */
    private static final Pipeline LOGSTASH_PIPELINE =
            new Pipeline("Logstash", Arrays.asList(
                    FieldMappingUtil.defaultLogstashFieldConfig(),
                    C_EMPTY_MAPPING,
                    DefaultIndexPipelineRegistrar.DEFAULT_SOLR_STAGE
            ));

    private static final Pipeline DEFAULT_DATA_PIPELINE = new Pipeline("Default_Data", Arrays.asList(
        C_EMPTY_MAPPING,
        DefaultIndexPipelineRegistrar.DEFAULT_SOLR_STAGE
    ));

    private static final Pipeline JSON_PIPELINE = new Pipeline("JSON", Arrays.asList(
            C_DEFAULT_JSON_STAGE,
            C_EMPTY_MAPPING,
            DefaultIndexPipelineRegistrar.DEFAULT_SOLR_STAGE
    ));

    private static final Pipeline CSV_PIPELINE = new Pipeline("CSV", Arrays.asList(
            C_DEFAULT_CSV_STAGE,
            C_EMPTY_MAPPING,
            DefaultIndexPipelineRegistrar.DEFAULT_SOLR_STAGE
    ));

    /**
     * Two mapping stages follow parsing in sequence: the dynamic mapping, then the SVN field
     * configuration.
     */
    private static final Pipeline SOURCE_CODE_PIPELINE = new Pipeline("Source_Code", Arrays.asList(
            C_TIKA_CSV_CONTENT_DISABLED,
            FieldMappingUtil.dynamicFieldMapping(),
            FieldMappingUtil.defaultSVNFieldConfig(),
            DefaultIndexPipelineRegistrar.DEFAULT_SOLR_STAGE
    ));

    private static final Pipeline DOCUMENTS_PARSING_PIPELINE =
            new Pipeline("Documents_Parsing", Arrays.asList(
                    C_TIKA_CSV_CONTENT_DISABLED,
                    FieldMappingUtil.dynamicFieldMapping(),
                    C_LANGUAGE_DETECTION_STAGE,
                    DefaultIndexPipelineRegistrar.DEFAULT_SOLR_STAGE
            ));

    /**
     * The three dependencies go to AbstractIndexPipelineRegistrar unchanged; this class holds
     * nothing beyond its pipeline and stage constants.
     */
    @Inject
    public ConnectorsPipelinesRegistrar(IndexPipelineStore pipelineStore, IndexStageConfigStore stageStore, ObjectMapper mapper) {
        super(pipelineStore, stageStore, mapper);
    }



    /**
     * Only these two are returned as standalone stages; the other constants are reached solely as
     * members of the pipelines.
     */
    @Override
    protected List<? extends StageConfig> stageConfigsToRegister() {
        return Arrays.asList(
                C_LOGGING,
                C_TIKA
        );
    }

    /**
     * A new pipeline constant must be added to this list as well, or it is never handed to the
     * base registrar.
     */
    @Override
    protected List<Pipeline> pipelinesToRegister() {
        return Arrays.asList(
                LOGGING_PIPELINE,
                SOLR_PIPELINE,
                NOOP_PIPELINE,
                LOGSTASH_PIPELINE,
                DEFAULT_DATA_PIPELINE,
                JSON_PIPELINE,
                CSV_PIPELINE,
                SOURCE_CODE_PIPELINE,
                DOCUMENTS_PARSING_PIPELINE
        );
    }
}
