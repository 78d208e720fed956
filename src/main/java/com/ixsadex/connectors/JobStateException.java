package com.ixsadex.connectors;

/**
 * An operation refused because of the state of a job, e.g. removing a data source whose job runs.
 */
public class JobStateException extends Exception {
    public JobStateException(String message) {
        super(message);
    }
}
