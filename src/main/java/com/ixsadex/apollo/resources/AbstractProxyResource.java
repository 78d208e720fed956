/*
 * Forwards incoming HTTP requests to another base URL through a Jersey client, with one public
 * method per verb. Every verb method gets its Invocation.Builder from buildProxyRequest, which
 * moves the source URI onto the target base URL and path and copies the incoming headers. GET, PUT
 * and POST first wrap the body in a one-byte PushbackInputStream so isPresent can read one byte to
 * test for content and then push it back. That result decides whether Content-Type is forwarded
 * and whether an entity is attached.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.client.ClientProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows services to proxy requests to other APIs in the web container
 */
public abstract class AbstractProxyResource extends AbstractResource {
  private static final Logger log = LoggerFactory.getLogger(AbstractProxyResource.class);
  /**
   * Holds the Jersey client that every verb method hands to buildProxyRequest.
   */
  private final ClientComponent client;

  protected AbstractProxyResource(
      ClientComponent client,
      ServiceInstanceFactory serviceInstanceFactory) {
    super(serviceInstanceFactory);
    this.client = client;
  }

  public Response proxyHeadRequest(
      final URI sourceUri,
      final String baseUrl,
      final String path,
      final HttpHeaders headers) throws Exception {

    // HEAD is sent without a body, so hasEntity is false and any incoming Content-Type header is
    // left out.
    Invocation.Builder request = buildProxyRequest(client, sourceUri, baseUrl, path, headers, false);
    return request.head();
  }

  public Response proxyGetRequest(
      final URI sourceUri,
      final String baseUrl,
      final String path,
      final HttpHeaders headers,
      final @Nullable InputStream rawEntity) throws Exception {

    // A null rawEntity gives a null stream here, which isPresent reports as no entity.
    PushbackInputStream entity = getPushbackInputStream(rawEntity);

    // The peek has to run before the request is built, because hasEntity decides whether
    // Content-Type is copied.
    final boolean hasEntity = isPresent(entity);
    Invocation.Builder request = buildProxyRequest(client, sourceUri, baseUrl, path, headers, hasEntity);
    if (hasEntity) {
      // Jersey's get() takes no entity, so a GET with a body goes through method(...), typed by
      // the incoming request's media type.
      return request.method("get", Entity.entity(entity, headers.getMediaType()));
    } else {
      return request.get();
    }
  }

  public Response proxyOptionsRequest(
      final URI sourceUri,
      final String baseUrl,
      final String path,
      final HttpHeaders headers) throws Exception {

    Invocation.Builder request = buildProxyRequest(client, sourceUri, baseUrl, path, headers, false);
    return request.options();
  }

  public Response proxyPutRequest(
      final URI sourceUri,
      final String baseUrl,
      final String path,
      final HttpHeaders headers,
      InputStream rawEntity) throws Exception {

    // Null and empty bodies are handled the same way as in the GET case.
    PushbackInputStream entity = getPushbackInputStream(rawEntity);
    final boolean hasEntity = isPresent(entity);
    Invocation.Builder request = buildProxyRequest(client, sourceUri, baseUrl, path, headers, hasEntity);
    if (hasEntity) {
      return request.put(Entity.entity(entity, headers.getMediaType()));
    } else {
      // the client refuses a PUT without a body unless told not to check
      return request.property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true).method("PUT");
    }
  }

  public Response proxyPostRequest(
      final URI sourceUri,
      final String baseUrl,
      final String path,
      final HttpHeaders headers,
      InputStream rawEntity) throws Exception {

    PushbackInputStream entity = getPushbackInputStream(rawEntity);
    final boolean hasEntity = isPresent(entity);
    Invocation.Builder request = buildProxyRequest(client, sourceUri, baseUrl, path, headers, hasEntity);
    if (hasEntity) {
      return request.post(Entity.entity(entity, headers.getMediaType()));
    } else {
      // An empty POST is sent with no entity, and Content-Type was already dropped because
      // hasEntity is false.
      return request.method("POST");
    }
  }

  public Response proxyDeleteRequest(
      final URI sourceUri,
      final String baseUrl,
      final String path,
      final HttpHeaders headers) throws Exception {

    // DELETE never forwards a body, so Content-Type is dropped as for HEAD.
    Invocation.Builder request = buildProxyRequest(client, sourceUri, baseUrl, path, headers, false);
    return request.delete();
  }

  public static Invocation.Builder buildProxyRequest(
      final ClientComponent client,
      final URI sourceUri,
      final String targetBaseUrl,
      final String path,
      final HttpHeaders headers,
      final boolean hasEntity) throws IOException {
    final URI reqUri = UriBuilder.fromUri(sourceUri)
        .uri(UriBuilder.fromUri(targetBaseUrl).path(path).build())
        .build();

    log.debug("Proxying {} to {}", sourceUri, reqUri);

    // Each header call returns the builder that the next one continues from, so request is
    // reassigned in the loop.
    WebTarget target = client.getJerseyClient().target(reqUri);
    Invocation.Builder request = target.request();
    Map<String, List<String>> requestHeaders = headers.getRequestHeaders();
    for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
      // Content-Type is matched case-insensitively and skipped only when no body will be sent.
      // Every other header is copied once per value, so multi-valued headers keep all their
      // values.
      if (hasEntity || !entry.getKey().equalsIgnoreCase(HttpHeaders.CONTENT_TYPE)) {
        for (String value : entry.getValue()) {
          request = request.header(entry.getKey(), value);
        }
      }
    }
    return request;
  }

  /**
   * Assure that entity is pushback stream (rather than just inputstream)
   * so we can peek at whether stream has data or not
   */
  public PushbackInputStream getPushbackInputStream(
      final @Nullable InputStream rawEntity) {
    PushbackInputStream entity = null;
    // A one-byte pushback buffer is enough, since isPresent unreads at most the single byte it
    // read.
    if (rawEntity != null) entity = new PushbackInputStream(rawEntity, 1);
    return entity;
  }

  /**
   * Peek stream and unread a byte if successful.
   *
   * @param entity - pushback stream entity from client
   * @return - true if entity is non-empty
   */
  private boolean isPresent(PushbackInputStream entity) {
    // A null stream counts as an empty body.
    if (entity == null) return false;
    boolean present = false;
    int firstByte;
    try {
      // read consumes the first byte and returns -1 only at end of stream, so an empty body gives
      // -1 at once.
      firstByte = entity.read();
      if (firstByte != -1) {
        present = true;
      }
    } catch (IOException e) {
      // A read failure is treated as an empty body, so the request goes out without an entity.
      log.error("Error trying to peek at input stream to determine if it is empty; assuming it is empty. " +
          "Error was: " + e.getMessage());
      return false;
    }

    if (present) {
      try {
        // Unreading restores the byte so the forwarded entity starts at its true first byte. If
        // this fails, the error is logged and the method still returns true.
        entity.unread(firstByte);
      } catch (IOException e) {
        log.error("Error in pushing back first read byte in input stream. Someone else likely closed the stream. " +
            "Error was: " + e.getMessage());
      }
    }

    return present;
  }
}
