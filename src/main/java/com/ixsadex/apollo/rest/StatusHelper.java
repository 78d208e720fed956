/*
 * Maps an int HTTP status to a JAX-RS StatusType: it returns the library's enum constant when
 * there is one, and otherwise an anonymous type built from the code alone.
 */
package com.ixsadex.apollo.rest;

import javax.ws.rs.core.Response;

/**
 * Turns any HTTP status code into a status type, also codes {@link Response.Status} lacks (418...).
 */
public class StatusHelper {

    public static Response.StatusType fromStatusCode(final int statusCode) {
        Response.Status status = Response.Status.fromStatusCode(statusCode);
        if (status != null) {
            return status;
        }
        // familyOf groups a code by its hundreds digit, so 418 lands in CLIENT_ERROR.
        final Response.Status.Family family = Response.Status.Family.familyOf(statusCode);
        return new Response.StatusType() {
            @Override
            public int getStatusCode() {
                return statusCode;
            }

            @Override
            public Response.Status.Family getFamily() {
                return family;
            }

            @Override
            public String getReasonPhrase() {
                // Such codes have no standard reason phrase, so 418 reads as "HTTP 418".
                return "HTTP " + statusCode;
            }
        };
    }
}
