package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers a {@link RESTError} with its own HTTP status and the error itself as the JSON body
 * (httpStatus, type, details, message), which callers read back as a RESTError.
 */
@Provider
public class RESTErrorMapper implements ExceptionMapper<RESTError> {
    private static final Logger LOG = LoggerFactory.getLogger(RESTErrorMapper.class);

    @Override
    public Response toResponse(RESTError error) {
        // A RESTError made without a status (no-arg constructor) answers 500.
        int status = error.getHttpStatus() >= 100 ? error.getHttpStatus() : 500;
        if (status >= 500) {
            LOG.error("Request failed: " + error.getMessage(), error);
        } else {
            LOG.debug("Request failed: " + error.getMessage(), error);
        }
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(error).build();
    }
}
