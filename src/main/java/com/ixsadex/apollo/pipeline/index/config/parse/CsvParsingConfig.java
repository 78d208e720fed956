package com.ixsadex.apollo.pipeline.index.config.parse;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.List;

/**
 * A stage that splits a CSV document into one document per row. The callers pass only nulls, so
 * every setting falls back to its default (comma delimiter, double quote, header row); the names
 * are chosen here.
 */
public class CsvParsingConfig extends StageConfig {
    private String delimiter;
    private String quoteChar;
    private String escapeChar;
    private String commentChar;
    private Boolean hasHeader;
    private List<String> fieldNames;
    private Integer skipLines;
    private Boolean trim;
    private Boolean skipEmptyValues;
    private String idField;
    private String multiValueSeparator;
    private String charset;
    private Integer maxRows;
    private List<String> contentTypes;

    private CsvParsingConfig() {
        super(null);
    }

    public CsvParsingConfig(String id, String delimiter, String quoteChar, String escapeChar, String commentChar,
                            Boolean hasHeader, List<String> fieldNames, Integer skipLines, Boolean trim,
                            Boolean skipEmptyValues, String idField, String multiValueSeparator, String charset,
                            Integer maxRows, List<String> contentTypes) {
        super(id);
        this.delimiter = delimiter;
        this.quoteChar = quoteChar;
        this.escapeChar = escapeChar;
        this.commentChar = commentChar;
        this.hasHeader = hasHeader;
        this.fieldNames = fieldNames;
        this.skipLines = skipLines;
        this.trim = trim;
        this.skipEmptyValues = skipEmptyValues;
        this.idField = idField;
        this.multiValueSeparator = multiValueSeparator;
        this.charset = charset;
        this.maxRows = maxRows;
        this.contentTypes = contentTypes;
    }
}
