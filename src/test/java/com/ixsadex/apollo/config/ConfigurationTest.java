/*
 * Checks ConfigurationComponent built by the test injector. An override set through ZooKeeper
 * reaches the registered listener, becomes the value in effect, and is stored where a separate
 * client can read it. For the ZooKeeper connect string, the system properties source comes before
 * the defaults. ConfigurationUtil.getPropertyLocations returns, for a key, the names of the
 * sources holding it, in the order the tests treat as precedence.
 */
package com.ixsadex.apollo.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.inject.Injector;
import com.ixsadex.apollo.TestZooKeeper;
import com.ixsadex.apollo.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryOneTime;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest {
    private static ConfigurationComponent config;

    @BeforeClass
    public static void start() throws Exception {
        Injector injector = TestZooKeeper.injector();
        config = injector.getInstance(ConfigurationComponent.class);
    }

    @Test
    public void zooKeeperOverrideIsSharedAndNotified() throws Exception {
        String key = "com.ixsadex.apollo.test.shared";
        final BlockingQueue<Object> changes = new LinkedBlockingQueue<>();
        // The callback is registered before the override is written, so the change cannot be
        // missed; it puts the property name into a queue the test waits on.
        config.setCallback(key, new ConfigurationListener() {
            @Override
            public void configurationChanged(ConfigurationEvent event) {
                changes.add(event.getPropertyName());
            }
        });
        // The key must start out unset, so any value read afterwards can only come from the
        // override.
        assertNull(config.getString(key, null));

        config.setOverrideProperty(key, Arrays.asList("a", "b"));

        // The listener may be called on another thread, so the test waits up to 10 s for its first
        // event.
        assertNotNull("listener not called", changes.poll(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("a", "b"), config.getConfiguration().getList(key));
        Map<?, ?> locations = (Map<?, ?>) ConfigurationUtil.getPropertyLocations(key, config.getConfiguration());
        // The ZooKeeper source is the only one holding this key.
        assertEquals(Arrays.asList(ZooKeeperConfigurationComponent.CONFIGURATION_NAME), new ArrayList<>(locations.keySet()));

        // what another node reads
        CuratorFramework other = ApolloCuratorFrameworkFactory.newClient(TestZooKeeper.connectString(), new RetryOneTime(100));
        other.start();
        try {
            // The second client has no namespace, so the path spells it out: namespace,
            // configuration root, then key; the list is stored as its items joined by commas,
            // "a,b".
            byte[] data = other.getData().forPath("/" + CuratorComponent.NAMESPACE + ZooKeeperConfigurationComponent.CONFIG_ROOT + "/" + key);
            assertEquals("a,b", new String(data, StandardCharsets.UTF_8));
        } finally {
            other.close();
        }
    }

    @Test
    public void systemPropertiesComeBeforeDefaults() {
        Map<?, ?> locations = (Map<?, ?>) ConfigurationUtil.getPropertyLocations(CuratorComponent.ZK_CONNECT, config.getConfiguration());
        assertEquals(Arrays.asList(ApolloConfigurationFactory.SYSTEM_PROPERTIES, ApolloConfigurationFactory.DEFAULTS),
                     new ArrayList<>(locations.keySet()));
        // The system property is listed first and so is the value in effect, while the defaults
        // source still holds DEFAULT_ZK_CONNECT beneath it.
        assertEquals(System.getProperty(CuratorComponent.ZK_CONNECT), locations.values().iterator().next());
        assertEquals(CuratorComponent.DEFAULT_ZK_CONNECT, locations.get(ApolloConfigurationFactory.DEFAULTS));
    }
}
