/*
 * Registers the recommendation component's error types in the shared ErrorType registry under the
 * component name "REC", each pairing a code from 0 to 6 with its message; every constant goes
 * through register, so all of them carry the same component prefix.
 */
package com.ixsadex.apollo.service.recommendation;

import com.ixsadex.apollo.common.error.ErrorType;

public class RecommendationErrors {
    public static final String COMPONENT = "REC";

    public static final ErrorType RecommendationTypeNotSupported = register(0, "Recommendation type not supported");
    public static final ErrorType RecommendationPOST = register(1, "POST request not supported");
    public static final ErrorType NullQuery = register(2,"Search string not present");
    public static final ErrorType NullDocument = register(3,"Document Id not present");
    public static final ErrorType InvalidRequest = register(4, "Invalid Request");
    public static final ErrorType DisabledFeature = register(5, "Signals feature not enabled");
    public static final ErrorType InvalidGraphDirection = register(6, "Invalid Graph Direction setting");
    private static ErrorType register(int code, String message) {
        return ErrorType.register(COMPONENT, code, message);
    }
}
