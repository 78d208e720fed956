package com.ixsadex.apollo.pipeline;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An index pipeline: its id and its stages in the order they run. A pipeline without stages passes
 * nothing on, so its documents are discarded.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Pipeline {
    public String id;
    public List<StageConfig> stages = new ArrayList<StageConfig>();

    public Pipeline() {
    }

    public Pipeline(String id) {
        this.id = id;
    }

    public Pipeline(String id, List<? extends StageConfig> stages) {
        this.id = id;
        this.stages.addAll(stages);
    }
}
