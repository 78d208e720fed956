package com.ixsadex.apollo.pipeline.schema.validation;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One failed check: the field (a dotted path such as "properties.path"), the value found, and a
 * code naming the rule, e.g. "value.required".
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ValidationError {
    public String field;
    public Object value;
    public String code;

    public ValidationError() {
    }

    public ValidationError(String field, Object value, String code) {
        this.field = field;
        this.value = value;
        this.code = code;
    }

    @Override
    public String toString() {
        return field + "=" + value + ": " + code;
    }
}
