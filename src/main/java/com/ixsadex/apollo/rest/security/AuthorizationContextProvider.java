/*
 * Builds a per-request AuthorizationContext from request headers. With none of the three auth
 * headers present it returns the default context. Otherwise it checks the version, parses glob
 * permissions, resolves the user id and gathers the other auth headers into a Subject, which one
 * shared regexp authorizer checks.
 */
package com.ixsadex.apollo.rest.security;

import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.GlobPermissionDeserializer;
import com.ixsadex.apollo.security.RegexpAuthorizer;
import com.ixsadex.apollo.security.Subject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.hk2.api.Factory;

public class AuthorizationContextProvider implements Factory<AuthorizationContext> {

  public static final String USER_ID = "fusion-user-id";

  /**
   * One authorizer instance is shared by every context this factory builds.
   */
  private static final RegexpAuthorizer securityManager = new RegexpAuthorizer();

  private final HttpHeaders httpHeaders;

  @Inject
  public AuthorizationContextProvider(HttpHeaders httpHeaders) {
    this.httpHeaders = httpHeaders;
  }

  @Override
  public AuthorizationContext provide() {
    MultivaluedMap<String, String> headers = httpHeaders.getRequestHeaders();

    // The default context is used only when all three headers are missing; any one of them
    // switches the request to header-based authorization.
    if (!headers.containsKey("fusion-auth-permissions") &&
        !headers.containsKey("fusion-auth-version") &&
        !headers.containsKey(USER_ID)) {

      return AuthorizationContext.DEFAULT;
    }

    String authzVersion = headers.getFirst("fusion-auth-version");
    // A missing version header is accepted as version 0.
    if (authzVersion != null && !authzVersion.equals("0")) {
      throw new RuntimeException("Unknown auth version " + authzVersion + ", expected 0");
    }

    String authzHeader = headers.getFirst("fusion-auth-permissions");
    List<GlobPermission> permissionList;
    // Without a permissions header the subject gets no permissions, while an unparsable value
    // fails the request with an unchecked exception.
    if (authzHeader == null) {
      permissionList = Collections.emptyList();
    } else {
      try {
        permissionList = GlobPermissionDeserializer.readFromString(authzHeader);
      } catch (IOException e) {
        throw new RuntimeException("Could not parse fusion-auth-permissions header value", e);
      }
    }

    String userId;
    if (headers.containsKey(USER_ID)) {
      userId = headers.getFirst(USER_ID);
    } else {
      userId = "anonymous";
    }

    Map<String, String> userData = new HashMap<>();

    for (String key : headers.keySet()) {
      // Keeps every header whose name starts with fusion-auth, such as fusion-auth-version, except
      // the permission list, which is passed to the subject separately.
      if (key.startsWith("fusion-auth") && !key.equals(USER_ID) && !key.equals("fusion-auth-permissions")) {
        userData.put(key, headers.getFirst(key));
      }
    }

    Subject subject = new Subject(userId, userData, permissionList);

    return new AuthorizationContext(securityManager, subject);
  }

  @Override
  public void dispose(AuthorizationContext instance) {}
}
