// Stand-in: runs the real Solr 5.5.5 (SolrCloud mode, one node, embedded ZooKeeper) from Maven Central for this project's jobs and tests.
package stubs.solr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.cloud.ZkTestServer;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkConfigManager;
import org.eclipse.jetty.servlet.ServletHolder;
import org.restlet.ext.servlet.ServerServlet;

/** Usage: SolrLauncher [solrPort] [zkPort] (0 = a free port). Prints SOLR_URL=... and ZK_HOST=... once ready; runs until killed. */
public class SolrLauncher {
    public static final String CONFIG_NAME = "default";

    public static void main(String[] args) throws Exception {
        int solrPort = args.length > 0 ? Integer.parseInt(args[0]) : 8983;
        int zkPort = args.length > 1 ? Integer.parseInt(args[1]) : 9983;
        Path base = Files.createTempDirectory("solr-stub-");
        Path home = Files.createDirectories(base.resolve("solr/lib")).getParent();
        Files.write(home.resolve("solr.xml"), MiniSolrCloudCluster.DEFAULT_CLOUD_SOLR_XML.getBytes("UTF-8"));

        ZkTestServer zk = new ZkTestServer(base.resolve("zk").toString(), zkPort);
        zk.setViolationReportAction(ZkTestServer.LimitViolationAction.IGNORE);
        zk.run();
        String zkHost = "127.0.0.1:" + zk.getPort();
        try (SolrZkClient client = new SolrZkClient(zkHost, 30000)) {
            Path configset = Paths.get(SolrLauncher.class.getResource("/configset/solrconfig.xml").toURI()).getParent();
            new ZkConfigManager(client).uploadConfigDir(configset, CONFIG_NAME);
        }

        System.setProperty("zkHost", zkHost);
        ServletHolder schema = new ServletHolder(ServerServlet.class);
        schema.setInitParameter("org.restlet.application", "org.apache.solr.rest.SolrSchemaRestApi");
        JettySolrRunner solr = new JettySolrRunner(home.toString(), JettyConfig.builder()
                .setPort(solrPort).setContext("/solr").withServlet(schema, "/schema/*").build());
        solr.start();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                solr.stop();
                zk.shutdown();
                try (Stream<Path> files = Files.walk(base)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("SOLR_URL=http://127.0.0.1:" + solr.getLocalPort() + "/solr");
        System.out.println("ZK_HOST=" + zkHost);
        Thread.currentThread().join();
    }
}
