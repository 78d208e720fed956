package com.ixsadex.apollo.call;

import java.util.Map;

/**
 * One call a CallParams describes. execute() answers status, headers, mimeType and the entity or
 * the error.
 */
public interface Call {
    Map<String, Object> execute() throws Exception;

    void close();
}
