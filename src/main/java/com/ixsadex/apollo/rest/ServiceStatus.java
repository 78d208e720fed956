/*
 * Models one node's status reply for the Jackson 1 annotations: status, uri and messages come from
 * the getters, and any other property read is kept in additionalProperties by the any-setter and
 * written back by the any-getter, so unknown properties survive a round trip. ServiceStatusSet
 * gathers the replies of several nodes, adding each successful answer with combine and turning
 * each failure into an error status with combineError. equals and hashCode cover all four parts,
 * which decides what the set treats as a duplicate.
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.Combinable;
import com.ixsadex.apollo.common.error.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The status of one resource on one node, as answered by {@code GET .../status}:
 * {"status":"ok","uri":"http://host:port/v1/system","messages":[...], ...additional properties}.
 * Additional properties sit beside the fixed ones; null fields are left out.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ServiceStatus {

    /**
     * Lower-case constants, so they read and write as the JSON strings "ok", "starting" and
     * "error".
     */
    public enum Status { ok, starting, error }

    private Status status;
    private String uri;
    private List<StatusMessage> messages;
    /**
     * Never null: without extra properties the map is empty, and the any-getter then writes
     * nothing.
     */
    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    public ServiceStatus() {
    }

    public ServiceStatus(Status status, String uri, List<StatusMessage> messages) {
        this.status = status;
        this.uri = uri;
        // Copied, so that messages can be added to a status built from an immutable list.
        this.messages = messages == null ? null : new ArrayList<>(messages);
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public List<StatusMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<StatusMessage> messages) {
        // Stores the list as given, unlike the constructor, so a later addMessage on an immutable
        // list set here throws.
        this.messages = messages;
    }

    public void addMessage(String message) {
        addMessage(new StatusMessage(message));
    }

    public void addMessage(Date date, String message) {
        addMessage(new StatusMessage(date, message));
    }

    /**
     * The list is created on first use, so a status without messages keeps messages null and
     * leaves it out of the JSON.
     */
    private void addMessage(StatusMessage message) {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        messages.add(message);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    @JsonAnySetter
    public void addAdditionalProperty(String name, Object value) {
        // A repeated name keeps only its last value.
        additionalProperties.put(name, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServiceStatus)) return false;
        ServiceStatus that = (ServiceStatus) o;
        // Messages compare by order, date and text, so two statuses that differ only in a message
        // date are unequal.
        return status == that.status && Objects.equals(uri, that.uri) && Objects.equals(messages, that.messages)
                && additionalProperties.equals(that.additionalProperties);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals; a status changed while it sits in a
        // ServiceStatusSet can no longer be found there.
        return Objects.hash(status, uri, messages, additionalProperties);
    }

    @Override
    public String toString() {
        return status + " " + uri + (messages == null ? "" : " " + messages);
    }

    /**
     * A message of a status, with the time it refers to when known: {"date":..., "message":"..."}.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class StatusMessage {
        private Date date;
        private String message;

        public StatusMessage() {
        }

        public StatusMessage(String message) {
            this(null, message);
        }

        public StatusMessage(Date date, String message) {
            this.date = date;
            this.message = message;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof StatusMessage)) return false;
            StatusMessage that = (StatusMessage) o;
            return Objects.equals(date, that.date) && Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(date, message);
        }

        @Override
        public String toString() {
            // Only the text, so a status's toString shows its messages without dates.
            return message;
        }
    }

    /**
     * The statuses of one resource across the nodes a collectAll call reached; a JSON array.
     * Combining takes the union; a node that failed adds an error status under its URL.
     */
    public static class ServiceStatusSet extends LinkedHashSet<ServiceStatus> implements Combinable<ServiceStatusSet> {

        public ServiceStatusSet() {
        }

        @Override
        public ServiceStatusSet combine(ServiceStatusSet other) {
            // A union by equals: a status equal to one already present is dropped and first-seen
            // order is kept; this set is changed in place and returned.
            addAll(other);
            return this;
        }

        @Override
        public ServiceStatusSet combineError(Throwable error) {
            // Only a RemoteException carries the failing node's URL; for any other error the
            // status's uri is null and left out of the JSON.
            String url = error instanceof RemoteException ? ((RemoteException) error).getUrl() : null;
            // The message of the failure itself, not of the wrappers the remote call put around it.
            Throwable cause = error;
            // E.g. a RemoteException wrapping an ExecutionException wrapping an IOException
            // "Connection refused" reports "Connection refused"; unwrapping stops at a wrapper
            // without a cause.
            while ((cause instanceof RemoteException || cause instanceof ExecutionException
                    || cause instanceof InvocationTargetException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            // A cause without a message falls back to toString, e.g.
            // "java.lang.NullPointerException".
            String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            // The date is the time of combining, not of the failure, so two failures with the same
            // URL and message normally give two distinct statuses.
            add(new ServiceStatus(Status.error, url, Collections.singletonList(new StatusMessage(new Date(), message))));
            return this;
        }
    }
}
