package com.ixsadex.connectors;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;

import java.util.List;
import java.util.Map;

/**
 * What a connector plugin gives the ConnectorManager, which loads it by class name (public
 * no-argument constructor) under an alias. One instance serves all data sources of its types.
 */
public interface ConnectorPlugin {

    /** The data source types this connector crawls, by type name. */
    Map<String, DataSourceType> getTypes();

    /**
     * Checks that the source a valid data source names can be read. Returns the failures, empty
     * when the source is accessible.
     */
    List<ValidationError> verifyAccess(DataSource ds);

    /**
     * Crawls the data source: records what it finds in job.getDb(), counts it with
     * job.increment, and sends documents with job.addDocument. Returns early once
     * job.isStopping() is true. Runs on the job's own thread; an exception fails the job.
     */
    void crawl(DataSource ds, ConnectorJob job) throws Exception;
}
