/*
 * Wraps a list of ValidationError results in a RESTError with status 400 and the General error
 * type; the message lists the errors through their toString, e.g. "Validation failed: [path=null:
 * value.required]".
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * A request refused by validation: 400 Bad Request, with every failed check in "errors".
 */
public class RESTValidationError extends RESTError {
    private List<ValidationError> errors = new ArrayList<ValidationError>();

    /**
     * errors keeps its empty initial list here.
     */
    public RESTValidationError() {
    }

    public RESTValidationError(List<ValidationError> errors) {
        super(Response.Status.BAD_REQUEST, Errors.General, "Validation failed: " + errors);
        this.errors = errors;
    }

    public RESTValidationError(ValidationError error) {
        // The error is wrapped in an immutable one-element list, so adding to getErrors() of such
        // an instance throws.
        this(Collections.singletonList(error));
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public void setErrors(List<ValidationError> errors) {
        this.errors = errors;
    }
}
