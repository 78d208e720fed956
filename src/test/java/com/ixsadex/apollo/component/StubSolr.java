/*
 * Supplies the ZooKeeper address of the Solr the tests use. zkHost caches the first answer, taken
 * from SOLR_ZK_HOST or else from start. start launches the stub through Maven, copies its output
 * to the log file and waits for the line carrying ZK_HOST=. A shutdown hook stops the child
 * process. If the output ends before the address appears, the reader thread completes the future
 * with an error, so the waiting caller fails.
 */
package com.ixsadex.apollo.component;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The real Solr of stubs/solr for tests. The environment variable SOLR_ZK_HOST names the ZooKeeper
 * of one already running; otherwise one is started in its own JVM (once per test JVM, its output
 * in target/solr-stub.log) and stopped when the test JVM exits.
 */
public final class StubSolr {
    private static String zkHost;

    /**
     * synchronized so that concurrent callers share a single start; an empty SOLR_ZK_HOST counts
     * as unset.
     */
    public static synchronized String zkHost() throws Exception {
        if (zkHost == null) {
            String env = System.getenv("SOLR_ZK_HOST");
            zkHost = env != null && !env.isEmpty() ? env : start();
        }
        return zkHost;
    }

    private static String start() throws Exception {
        File base = new File(System.getProperty("basedir", "."));
        // stderr is merged into stdout, so the one reader thread sees and logs all of the child's
        // output.
        final Process solr = new ProcessBuilder("mvn", "-q", "-B", "-f", "stubs/solr/pom.xml", "compile", "exec:java",
                "-Dexec.args=0 0").directory(base).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                solr.destroy();
                try {
                    // destroy asks the process to stop; it is killed forcibly if it has not exited
                    // within 30 s.
                    if (!solr.waitFor(30, TimeUnit.SECONDS)) {
                        solr.destroyForcibly();
                    }
                } catch (InterruptedException ignored) {
                }
            }
        });
        final CompletableFuture<String> zk = new CompletableFuture<>();
        final Writer log = new FileWriter(new File(base, "target/solr-stub.log"));
        Thread reader = new Thread() {
            @Override
            public void run() {
                Pattern key = Pattern.compile("ZK_HOST=(\\S+)");
                try (BufferedReader in = new BufferedReader(new InputStreamReader(solr.getInputStream(), "UTF-8"))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        Matcher m = key.matcher(line);
                        // Only the first match counts, since completing an already completed
                        // future changes nothing.
                        if (m.find()) {
                            zk.complete(m.group(1));
                        }
                        log.write(line + "\n");
                        log.flush();
                    }
                } catch (Exception ignored) {
                }
                // Reached when the output ends or reading fails; if the address was already found
                // this has no effect, otherwise the waiting get throws at once instead of running
                // out its 5 minutes.
                zk.completeExceptionally(new IllegalStateException("stub Solr ended; see target/solr-stub.log"));
            }
        };
        // A daemon thread, so the reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the address is read, the stub's output ends, or 5 minutes pass.
        return zk.get(5, TimeUnit.MINUTES);
    }
}
