package com.ixsadex.apollo.config;

import com.ixsadex.apollo.component.CuratorComponent;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConcurrentMapConfiguration;
import com.netflix.config.DynamicURLConfiguration;

import java.io.File;
import java.net.MalformedURLException;

import org.apache.commons.configuration.SystemConfiguration;

/**
 * Builds the platform configuration. Members, highest priority first:
 * <ol>
 *   <li>{@value #SYSTEM_PROPERTIES}: the JVM system properties at creation time;</li>
 *   <li>(ZooKeeperConfigurationComponent adds {@value com.ixsadex.apollo.component.ZooKeeperConfigurationComponent#CONFIGURATION_NAME} here, once it starts);</li>
 *   <li>{@value #FILE}: the properties file named by the system property {@value #CONFIG_FILE_KEY}, if set;
 *       it is read again every {@value #FILE_POLL_INTERVAL_MS} ms;</li>
 *   <li>{@value #DEFAULTS}: built-in defaults.</li>
 * </ol>
 */
public class ApolloConfigurationFactory {

    public static final String CONFIG_FILE_KEY = "com.ixsadex.apollo.config.file";

    public static final String SYSTEM_PROPERTIES = "systemProperties";
    public static final String FILE = "file";
    public static final String DEFAULTS = "defaults";

    static final int FILE_POLL_INTERVAL_MS = 60 * 1000;

    public ConcurrentCompositeConfiguration createConfiguration() {
        ConcurrentCompositeConfiguration config = new ConcurrentCompositeConfiguration();
        config.addConfiguration(new ConcurrentMapConfiguration(new SystemConfiguration()), SYSTEM_PROPERTIES);

        String file = System.getProperty(CONFIG_FILE_KEY);
        if (file != null && !file.trim().isEmpty()) {
            String url;
            try {
                url = new File(file.trim()).toURI().toURL().toString();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad configuration file name '" + file + "'", e);
            }
            // The first read happens here, so a missing or unreadable file fails at once.
            config.addConfiguration(new DynamicURLConfiguration(FILE_POLL_INTERVAL_MS, FILE_POLL_INTERVAL_MS, false, url), FILE);
        }

        ConcurrentMapConfiguration defaults = new ConcurrentMapConfiguration();
        defaults.setProperty(CuratorComponent.ZK_CONNECT, CuratorComponent.DEFAULT_ZK_CONNECT);
        config.addConfiguration(defaults, DEFAULTS);
        return config;
    }
}
