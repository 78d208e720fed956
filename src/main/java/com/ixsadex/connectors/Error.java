package com.ixsadex.connectors;

/**
 * A failure reported for one job, e.g. a job that did not stop in time. Not a Throwable.
 */
public class Error {
    public String id;
    public String message;

    public Error() {
    }

    public Error(String id, String message) {
        this.id = id;
        this.message = message;
    }
}
