package com.ixsadex.apollo.pipeline.index.config.transform;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Renames fields: a field whose name matches the source regular expression gets the target name,
 * where "$1" and the like refer to the pattern's groups.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class FieldMappingRule {

    public enum Operation {
        /** The value goes to the target field and leaves the source field. */
        MOVE
    }

    private String source;
    private String target;
    private Operation operation;

    private FieldMappingRule() {
    }

    public FieldMappingRule(String source, String target, Operation operation) {
        this.source = source;
        this.target = target;
        this.operation = operation;
    }
}
