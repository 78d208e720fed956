package com.ixsadex.utils;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;

import java.util.Arrays;

/**
 * Field mapping stages shared by the default pipelines. Targets use the Solr dynamic-field
 * suffixes: _txt text, _s string, _ss strings, _l long, _tdt date. Each call returns a new object.
 */
public class FieldMappingUtil {

    private static final FieldMappingRule.Operation MOVE = FieldMappingRule.Operation.MOVE;

    /** Parsed document fields to dynamic fields by kind; other fields are kept. */
    public static FieldMappingConfig dynamicFieldMapping() {
        return new FieldMappingConfig("conn_dynamic_field_mapping", Arrays.asList(
                new FieldMappingRule("^(title|content|description|subject)$", "$1_txt", MOVE),
                new FieldMappingRule("^(author|creator|content_type|language)$", "$1_s", MOVE),
                new FieldMappingRule("^(keywords)$", "$1_ss", MOVE),
                new FieldMappingRule("^(created|last_modified)$", "$1_tdt", MOVE),
                new FieldMappingRule("^(length|size)$", "$1_l", MOVE)
        ), null);
    }

    /** Logstash event fields; other fields become text fields. */
    public static FieldMappingConfig defaultLogstashFieldConfig() {
        return new FieldMappingConfig("conn_logstash_field_mapping", Arrays.asList(
                new FieldMappingRule("^@timestamp$", "timestamp_tdt", MOVE),
                new FieldMappingRule("^message$", "message_txt", MOVE),
                new FieldMappingRule("^(host|path|type)$", "$1_s", MOVE),
                new FieldMappingRule("^tags$", "tags_ss", MOVE),
                new FieldMappingRule("^@version$", "logstash_version_s", MOVE)
        ), new FieldMappingRule("^(.*)$", "$1_txt", MOVE));
    }

    /** Revision metadata of source-code documents from a version control crawl. */
    public static FieldMappingConfig defaultSVNFieldConfig() {
        return new FieldMappingConfig("conn_svn_field_mapping", Arrays.asList(
                new FieldMappingRule("^svn_author$", "author_s", MOVE),
                new FieldMappingRule("^svn_revision$", "revision_l", MOVE),
                new FieldMappingRule("^svn_date$", "last_modified_tdt", MOVE),
                new FieldMappingRule("^svn_path$", "path_s", MOVE),
                new FieldMappingRule("^svn_message$", "commit_message_txt", MOVE)
        ), null);
    }
}
