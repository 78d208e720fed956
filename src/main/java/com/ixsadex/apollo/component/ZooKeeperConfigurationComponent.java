package com.ixsadex.apollo.component;

import com.google.common.base.Joiner;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicWatchedConfiguration;
import com.netflix.config.source.ZooKeeperConfigurationSource;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.annotation.PreDestroy;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration kept in ZooKeeper, one child node of {@value #CONFIG_ROOT} (in the Curator
 * namespace) per key with the value as UTF-8 text. The nodes are watched and added to the installed
 * configuration as {@value #CONFIGURATION_NAME}, below the system properties and above the file and
 * the defaults, so a value set on one node is read on every node and configuration listeners fire.
 */
@Singleton
public class ZooKeeperConfigurationComponent {
    private static final Logger LOG = LoggerFactory.getLogger(ZooKeeperConfigurationComponent.class);

    public static final String CONFIG_ROOT = "/config";
    public static final String CONFIGURATION_NAME = "zookeeper";

    private final CuratorFramework curator;
    private final ZooKeeperConfigurationSource source;
    private final DynamicWatchedConfiguration configuration;

    @Inject
    public ZooKeeperConfigurationComponent(CuratorComponent curatorComponent) throws Exception {
        this.curator = curatorComponent.get();
        this.source = new ZooKeeperConfigurationSource(curator, CONFIG_ROOT);
        // Loads the current nodes before returning, so the values are there from the start.
        source.start();
        this.configuration = new DynamicWatchedConfiguration(source);

        AbstractConfiguration installed = ConfigurationManager.getConfigInstance();
        if (installed instanceof ConcurrentCompositeConfiguration) {
            ConcurrentCompositeConfiguration composite = (ConcurrentCompositeConfiguration) installed;
            // An earlier context in this JVM may have left its source there.
            composite.removeConfiguration(CONFIGURATION_NAME);
            // Right after the system properties; at the front if there are none.
            int index = composite.getConfigurationNameList().indexOf(ApolloConfigurationFactory.SYSTEM_PROPERTIES) + 1;
            composite.addConfigurationAtIndex(configuration, CONFIGURATION_NAME, index);
        } else {
            LOG.warn("Installed configuration is a {}, not a composite; ZooKeeper configuration is not used",
                     installed.getClass().getName());
        }
    }

    /**
     * Stores the value in ZooKeeper; a collection is stored as its elements joined with ',', which
     * the configuration splits again. A null value removes the key. Every node sees the change
     * once its watch fires.
     */
    public void setProperty(String key, Object value) {
        String path = ZKPaths.makePath(CONFIG_ROOT, key);
        try {
            if (value == null) {
                try {
                    curator.delete().forPath(path);
                } catch (KeeperException.NoNodeException e) {
                    // already unset
                }
                return;
            }
            String text = value instanceof Collection ? Joiner.on(',').join((Collection<?>) value) : value.toString();
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            try {
                curator.setData().forPath(path, data);
            } catch (KeeperException.NoNodeException e) {
                try {
                    curator.create().creatingParentsIfNeeded().forPath(path, data);
                } catch (KeeperException.NodeExistsException raced) {
                    curator.setData().forPath(path, data);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not write configuration key '" + key + "' to ZooKeeper", e);
        }
    }

    @PreDestroy
    public void close() {
        AbstractConfiguration installed = ConfigurationManager.getConfigInstance();
        if (installed instanceof ConcurrentCompositeConfiguration) {
            ((ConcurrentCompositeConfiguration) installed).removeConfiguration(configuration);
        }
        source.close();
    }
}
