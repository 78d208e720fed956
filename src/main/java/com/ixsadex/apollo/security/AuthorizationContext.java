package com.ixsadex.apollo.security;

/**
 * The authorization of the current request: its subject and the authorizer deciding on its
 * permissions. {@link #DEFAULT} is for requests carrying no fusion-auth headers, which are not
 * restricted.
 */
public class AuthorizationContext {
    public static final AuthorizationContext DEFAULT = new AuthorizationContext(null, null);

    private final RegexpAuthorizer authorizer;
    private final Subject subject;

    public AuthorizationContext(RegexpAuthorizer authorizer, Subject subject) {
        this.authorizer = authorizer;
        this.subject = subject;
    }
}
