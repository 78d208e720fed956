package com.ixsadex.apollo.config;

import com.ixsadex.apollo.component.CuratorComponent;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConcurrentMapConfiguration;

import org.apache.commons.configuration.SystemConfiguration;

/**
 * Builds the platform configuration. Members, highest priority first:
 * <ol>
 *   <li>{@value #SYSTEM_PROPERTIES}: the JVM system properties at creation time;</li>
 *   <li>(ZooKeeperConfigurationComponent adds {@value com.ixsadex.apollo.component.ZooKeeperConfigurationComponent#CONFIGURATION_NAME} here, once it starts);</li>
 *   <li>{@value #DEFAULTS}: built-in defaults.</li>
 * </ol>
 */
public class ApolloConfigurationFactory {

    public static final String SYSTEM_PROPERTIES = "systemProperties";
    public static final String DEFAULTS = "defaults";

    public ConcurrentCompositeConfiguration createConfiguration() {
        ConcurrentCompositeConfiguration config = new ConcurrentCompositeConfiguration();
        config.addConfiguration(new ConcurrentMapConfiguration(new SystemConfiguration()), SYSTEM_PROPERTIES);
        ConcurrentMapConfiguration defaults = new ConcurrentMapConfiguration();
        defaults.setProperty(CuratorComponent.ZK_CONNECT, CuratorComponent.DEFAULT_ZK_CONNECT);
        config.addConfiguration(defaults, DEFAULTS);
        return config;
    }
}
