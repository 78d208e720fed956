/*
 * RESTError carries an HTTP status code, an ErrorType and optional details. The no-argument
 * constructor and setters let Jackson rebuild it from JSON. @JsonIgnoreProperties keeps
 * Throwable's stack trace, cause and suppressed list out of the JSON.
 */
package com.ixsadex.apollo.common.error;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An error answered to a REST caller with its own HTTP status. It is a Throwable but not an
 * Exception, so that it can be caught beside Exception in one multi-catch.
 */
@JsonIgnoreProperties(value = {"stackTrace", "cause", "localizedMessage", "suppressed"}, ignoreUnknown = true)
public class RESTError extends Throwable {
    private int httpStatus;
    private ErrorType type;
    private String details;

    // Needed for Jackson deserialization; every field stays unset, so httpStatus is 0 until set.
    public RESTError() {
    }

    public RESTError(Response.Status status, ErrorType type) {
        this(status, type, (String) null);
    }

    public RESTError(Response.Status status, ErrorType type, String details) {
        // The message chosen at construction is details first, then the type's message. For
        // example, (NOT_FOUND, NotExists, null) gives "Collection does not exist".
        super(details != null ? details : (type != null ? type.getMessage() : null));
        this.httpStatus = status.getStatusCode();
        this.type = type;
        this.details = details;
    }

    public RESTError(Response.Status status, ErrorType type, Throwable cause) {
        // Details become the cause's toString(); with a null cause, details and message are both
        // null.
        super(cause != null ? cause.toString() : null, cause);
        this.httpStatus = status.getStatusCode();
        this.type = type;
        this.details = cause != null ? cause.toString() : null;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public ErrorType getType() {
        return type;
    }

    public void setType(ErrorType type) {
        this.type = type;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public String getMessage() {
        // Recomputed on each call from the current fields, so a later setDetails or setType
        // changes the message. super.getMessage() is reached only when both details and type are
        // null.
        return details != null ? details : (type != null ? type.getMessage() : super.getMessage());
    }
}
