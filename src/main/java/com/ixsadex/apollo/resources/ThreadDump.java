/*
 * Wraps an array of ThreadInfo and renders it two ways: Jackson serializes the list from
 * getThreads in place of the object, and TextWriter, a JAX-RS body writer for text/plain, calls
 * writeText. Both use stackLines, so JSON and text list frames and held monitors in the same
 * order. The content type the client asks for picks the rendering, and the array is read again on
 * every call.
 */
package com.ixsadex.apollo.resources;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * A dump of threads. As JSON, an array of {name, id, state, lockName, lockOwnerName, lockOwnerId,
 * suspended, inNative, stackTrace:["at ...", "- locked ..."]}; as text/plain, the familiar layout
 * of a JVM thread dump, written by {@link TextWriter}.
 */
public class ThreadDump {
    private final ThreadInfo[] threads;

    public ThreadDump(ThreadInfo[] threads) {
        this.threads = threads;
    }

    @JsonValue
    public List<Map<String, Object>> getThreads() {
        // LinkedHashMap keeps each thread's keys in insertion order in the JSON.
        List<Map<String, Object>> list = new ArrayList<>(threads.length);
        for (ThreadInfo thread : threads) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", thread.getThreadName());
            map.put("id", thread.getThreadId());
            map.put("state", thread.getThreadState());
            // lockName and lockOwnerName are null when the thread waits on nothing, and
            // lockOwnerId is then -1.
            map.put("lockName", thread.getLockName());
            map.put("lockOwnerName", thread.getLockOwnerName());
            map.put("lockOwnerId", thread.getLockOwnerId());
            map.put("suspended", thread.isSuspended());
            map.put("inNative", thread.isInNative());
            map.put("stackTrace", stackLines(thread));
            list.add(map);
        }
        return list;
    }

    private static List<String> stackLines(ThreadInfo thread) {
        List<String> lines = new ArrayList<>();
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            lines.add("at " + stack[i]);
            // A held monitor is listed under the frame whose index equals its locked stack depth,
            // e.g. depth 2 follows the third "at" line. If the ThreadInfo was taken without locked
            // monitors requested, the array is empty and only "at" lines appear.
            for (MonitorInfo monitor : thread.getLockedMonitors()) {
                if (monitor.getLockedStackDepth() == i) {
                    lines.add("- locked " + monitor);
                }
            }
        }
        return lines;
    }

    private void writeText(PrintWriter out) {
        for (ThreadInfo thread : threads) {
            out.printf("\"%s\" id=%d state=%s", thread.getThreadName(), thread.getThreadId(), thread.getThreadState());
            // "waiting on" appears only when the thread blocks or waits on a lock, and the owner
            // part only when another thread holds it.
            if (thread.getLockName() != null) {
                out.printf(" - waiting on <%s>", thread.getLockName());
                if (thread.getLockOwnerName() != null) {
                    out.printf(" owned by \"%s\" id=%d", thread.getLockOwnerName(), thread.getLockOwnerId());
                }
            }
            out.println();
            for (String line : stackLines(thread)) {
                out.println("    " + line);
            }
            // Like monitors, synchronizers such as a ReentrantLock appear only if the ThreadInfo
            // was taken with them requested.
            LockInfo[] synchronizers = thread.getLockedSynchronizers();
            if (synchronizers.length > 0) {
                out.println("    Locked synchronizers:");
                for (LockInfo synchronizer : synchronizers) {
                    out.println("    - " + synchronizer);
                }
            }
            out.println();
        }
        // The PrintWriter from writeTo is never closed, so without this flush text still buffered
        // would not reach the entity stream.
        out.flush();
    }

    /**
     * Writes a {@link ThreadDump} as text/plain.
     */
    @Provider
    @Produces(MediaType.TEXT_PLAIN)
    public static class TextWriter implements MessageBodyWriter<ThreadDump> {
        @Override
        public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return ThreadDump.class.isAssignableFrom(type);
        }

        @Override
        public long getSize(ThreadDump dump, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            // -1 leaves the length unknown, so no length is announced before the body is written.
            return -1;
        }

        @Override
        public void writeTo(ThreadDump dump, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
            // Text is encoded as UTF-8; the entity stream is left open for the JAX-RS runtime.
            dump.writeText(new PrintWriter(new OutputStreamWriter(entityStream, StandardCharsets.UTF_8)));
        }
    }
}
