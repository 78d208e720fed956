package com.ixsadex.connectors;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import java.util.List;

/**
 * A data source that fails validation, with every failed check.
 */
public class DataSourceValidationException extends Exception {
    private final List<ValidationError> errors;

    public DataSourceValidationException(List<ValidationError> errors) {
        super("Invalid data source: " + errors);
        this.errors = errors;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }
}
