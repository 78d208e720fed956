package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.List;

/**
 * A stage that renames fields by its rules, tried in order. A field no rule matches goes through
 * the unmapped rule when there is one and is otherwise kept as it is, so null rules and a null
 * unmapped rule leave documents unchanged.
 */
public class FieldMappingConfig extends StageConfig {
    private List<FieldMappingRule> rules;
    private FieldMappingRule unmappedRule;

    private FieldMappingConfig() {
        super(null);
    }

    public FieldMappingConfig(String id, List<FieldMappingRule> rules, FieldMappingRule unmappedRule) {
        super(id);
        this.rules = rules;
        this.unmappedRule = unmappedRule;
    }
}
