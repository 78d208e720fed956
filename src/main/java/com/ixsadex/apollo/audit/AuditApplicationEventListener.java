/*
 * Audits REST calls handled by Jersey: for each incoming request it either declines to listen or
 * returns a per-request listener that records the matched resource method's Audit settings when
 * that method starts, and hands request and response data to AuditComponent.log when the request
 * finishes. Requests whose fusion-audit-origin header is "internal" are skipped while internal
 * auditing is off. Request bodies are buffered into bytes and the stream is swapped for a copy.
 * Response bodies are re-serialized with the application's own message body writers.
 */
package com.ixsadex.apollo.audit;

import com.google.common.base.Optional;
import com.ixsadex.apollo.component.AuditComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.message.MessageBodyWorkers;
import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditApplicationEventListener implements ApplicationEventListener {
    private final static Logger LOG = LoggerFactory.getLogger(AuditApplicationEventListener.class);
    
    /**
     * The component decides whether auditing is on and does the logging; the workers supply the
     * writer used to re-serialize response entities.
     */
    private final AuditComponent auditComponent;
    private final MessageBodyWorkers messageBodyWorkers;
    
    @Inject
    public AuditApplicationEventListener(AuditComponent auditComponent, MessageBodyWorkers messageBodyWorkers) {
        this.auditComponent = auditComponent;
        this.messageBodyWorkers = messageBodyWorkers;
    }
    
    @Override
    public void onEvent(ApplicationEvent event) {
        LOG.info("Jersey event listener that audits all requests has started");  
    }

    /**
     * Returning null tells Jersey not to track this request, so no per-request state is created
     * when nothing will be audited.
     */
    @Override
    public RequestEventListener onRequest(final RequestEvent requestEvent) {
        if (!auditComponent.enabled()) { return null; } // short-circuit quickly if no audit to be done at all

        // ServiceCall tags its outgoing calls this way. The match is exact and case-sensitive on
        // the header's first value, so a missing header never matches.
        if (!auditComponent.internalEnabled() &&
                "internal".equals(requestEvent.getContainerRequest().getRequestHeaders().getFirst("fusion-audit-origin"))) {
            LOG.debug("Skip logging API call to " + requestEvent.getUriInfo().getPath() + " since it is internal request");
            return null;
        }

        LOG.trace("Processing RequestEvent: type = " + requestEvent.getType() + ", uri = " + requestEvent.getUriInfo().getPath());
        // One listener instance per request, so its fields carry state from RESOURCE_METHOD_START
        // to FINISHED without being shared between requests.
        return new RequestEventListener() {
            private Method javaMethod;
            private Audit audit;
            // Taken when onRequest creates the listener, so the logged timestamp marks the
            // request's arrival rather than the start of the resource method.
            private long reqTimestamp = System.currentTimeMillis();
            private Optional<byte[]> requestEntity = Optional.absent();

            @Override
            public void onEvent(RequestEvent event) {
                switch (event.getType()) {
                // The Method is kept because captureResponseEntity later passes its annotations to
                // the writer lookup and the writer.
                case RESOURCE_METHOD_START:
                    javaMethod = event.getUriInfo().getMatchedResourceMethod().getInvocable().getDefinitionMethod();
                    audit = resolveAuditAnnotation(javaMethod);

                    if (audit.enabled() && audit.inputEntity()) {
                        requestEntity = captureRequestEntity(event);
                    }
                    break;
                case FINISHED:
                    if (audit == null) { return; } // no resource method was matched, so there is nothing to audit
                    if (!audit.enabled()) {
                        LOG.debug("Skip logging API call to " + requestEvent.getUriInfo().getPath() + " since it is disabled by annotation");
                        return; // auditing disabled for this request
                    }
                    if (event.getContainerResponse() == null) { return; } // no response has been produced yet
                    Optional<byte[]> resp = Optional.absent();
                    if (audit.outputEntity()) {
                        resp = captureResponseEntity(event);
                    }
                    LOG.debug("Logging API call to " + requestEvent.getUriInfo().getPath());
                    auditComponent.log(event.getUriInfo(), requestEntity, event.getContainerRequest(), reqTimestamp, resp, event.getContainerResponse());
                    break;
                default:
                }
            }

            // Falls back to the shared all-true default, so an unannotated method is audited with
            // auditing on and both entities captured.
            private Audit resolveAuditAnnotation(Method javaMethod) {
                Audit res = javaMethod.getAnnotation(Audit.class);
                if (res == null) {
                    res = defaultAnnotation;
                }
                return res;
            }

            private Optional<byte[]> captureRequestEntity(RequestEvent event) {
                if (event.getContainerRequest() != null && event.getContainerRequest().hasEntity()) {
                    InputStream stream = event.getContainerRequest().getEntityStream();
                    try {
                        byte[] content = IOUtils.toByteArray(stream);
                        // Reading drains the stream, so it is replaced with an in-memory copy of
                        // the same bytes for whatever reads the entity afterwards.
                        event.getContainerRequest().setEntityStream(new ByteArrayInputStream(content));
                        return Optional.of(content);
                    } catch (IOException e) {
                        // On a read failure the request is still audited, just without the input
                        // entity.
                        LOG.warn("Could not read request entity stream", e);
                    }
                }
                return Optional.absent();
            }

            private Optional<byte[]> captureResponseEntity(RequestEvent event) {
                if (event.getContainerResponse().hasEntity()) {
                    // The writer is chosen from the response entity's class, generic type and
                    // media type plus the resource method's annotations.
                    @SuppressWarnings({ "unchecked", "rawtypes" })
                    MessageBodyWriter writer = messageBodyWorkers.getMessageBodyWriter(
                            event.getContainerResponse().getEntityClass(), event.getContainerResponse().getEntityType(), javaMethod.getAnnotations(), 
                            event.getContainerResponse().getMediaType());
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // A throwaway headers map, so anything the writer adds never reaches the
                        // real response headers.
                        MultivaluedMap<String,String> headers = new MultivaluedHashMap<>();
                        @SuppressWarnings("unchecked")
                        MessageBodyWriter<Object> typedWriter = (MessageBodyWriter<Object>)writer;
                        typedWriter.writeTo(event.getContainerResponse().getEntity(), event.getContainerResponse().getEntityClass(), event.getContainerResponse().getEntityType(),
                                javaMethod.getAnnotations(), event.getContainerResponse().getMediaType(), (MultivaluedMap) headers, bos);
                        return Optional.of(bos.toByteArray());
                    } catch (WebApplicationException | IOException e) {
                        // A serialization failure is logged and the call is still audited, without
                        // the output entity.
                        LOG.warn("Could not serialize output entity", e);
                    }
                }
                return Optional.absent();
            }
        };
    }
    
    private static final Audit defaultAnnotation = new Audit() {
        @Override
        public Class<? extends Annotation> annotationType() {
            return Audit.class;
        }

        @Override
        public boolean outputEntity() {
            return true;
        }

        @Override
        public boolean inputEntity() {
            return true;
        }

        @Override
        public boolean enabled() {
            return true;
        }
    };
}
