/*
 * Error types for the COLLECTION component; only code 0, NotExists, is defined here.
 */
package com.ixsadex.apollo.common.error;

/**
 * Error types about collections.
 */
public class CollectionErrors {
    public static final String COMPONENT = "COLLECTION";

    public static final ErrorType NotExists = ErrorType.register(COMPONENT, 0, "Collection does not exist");
}
