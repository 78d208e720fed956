/*
 * Error types for the APOLLO component, numbered 0 to 2 within it. Each code pairs with COMPONENT
 * to identify the error.
 */
package com.ixsadex.apollo.common.error;

/**
 * Error types shared by the platform's own components.
 */
public class Errors {
    public static final String COMPONENT = "APOLLO";

    /**
     * The component and code together identify an error, so reusing a code here would make two
     * types indistinguishable.
     */
    public static final ErrorType General = ErrorType.register(COMPONENT, 0, "General error");
    public static final ErrorType WebApplication = ErrorType.register(COMPONENT, 1, "Web application error");
    public static final ErrorType ZooKeeper = ErrorType.register(COMPONENT, 2, "ZooKeeper error");
}
