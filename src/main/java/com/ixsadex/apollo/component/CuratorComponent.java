package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.config.ConfigurationManager;

import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one ZooKeeper client of the process, started at construction. Its paths live under the
 * namespace {@value #NAMESPACE}, where the service registry ("/services") and the client factory
 * meet. It counts as ready only once connected.
 */
@Singleton
public class CuratorComponent {
    private static final Logger LOG = LoggerFactory.getLogger(CuratorComponent.class);

    public static final String ZK_CONNECT = "com.ixsadex.apollo.zk.connect";
    public static final String DEFAULT_ZK_CONNECT = "localhost:2181";
    public static final String NAMESPACE = "lucid";

    static final int CONNECT_TIMEOUT_SECONDS = 60;

    private final CuratorFramework curator;

    @Inject
    public CuratorComponent() {
        // Read from the installed configuration, not ConfigurationComponent, which depends on this.
        String connect = ConfigurationManager.getConfigInstance().getString(ZK_CONNECT, DEFAULT_ZK_CONNECT);
        LOG.info("Connecting to ZooKeeper at {}", connect);
        curator = ApolloCuratorFrameworkFactory.builder(connect, new ExponentialBackoffRetry(1000, 3))
                                               .namespace(NAMESPACE)
                                               .build();
        curator.start();
    }

    public CuratorFramework get() {
        return curator;
    }

    @WhenReady
    public void awaitConnection() throws InterruptedException {
        if (!curator.blockUntilConnected(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Could not connect to ZooKeeper at "
                    + curator.getZookeeperClient().getCurrentConnectionString() + " within " + CONNECT_TIMEOUT_SECONDS + " s");
        }
    }

    @PreDestroy
    public void close() {
        LOG.info("Closing the ZooKeeper client");
        curator.close();
    }
}
