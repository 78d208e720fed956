package com.ixsadex.apollo.security;

/**
 * The authorizer an {@link AuthorizationContext} decides with. Holds no state.
 */
public class RegexpAuthorizer {
}
