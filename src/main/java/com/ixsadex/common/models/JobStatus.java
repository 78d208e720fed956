package com.ixsadex.common.models;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The state of a data source's crawl job on the node that runs it. The job id is the data source
 * id. Times are milliseconds since the epoch; counters are the connector's own (e.g. files found,
 * documents indexed).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class JobStatus {
    /** Never run on this node. */
    public static final String IDLE = "idle";
    public static final String RUNNING = "running";
    /** The connector went through its whole source. */
    public static final String FINISHED = "finished";
    /** Stopped on request before the end. */
    public static final String STOPPED = "stopped";
    /** Interrupted on request. */
    public static final String ABORTED = "aborted";
    /** Ended by an error, given in "error". */
    public static final String FAILED = "failed";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public String id;
    public String connector;
    public String type;
    public String collection;
    public String state;
    public Long startTime;
    public Long endTime;
    public Map<String, Long> counters = new LinkedHashMap<String, Long>();
    public String error;

    public static JobStatus fromMap(Map<String, Object> map) {
        return MAPPER.convertValue(map, JobStatus.class);
    }
}
