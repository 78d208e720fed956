/*
 * Exposes application settings kept in the global Archaius configuration. Fields tagged with
 * @Configuration keys carry the defaults, and several accessors re-read their key through
 * DynamicPropertyFactory on every call with the field as fallback, so a later change to the
 * configuration is seen at once; plain getters such as getAppPort return the field as it stands.
 * The constructor scans the classpath once to map service names to package versions. Overrides are
 * written through the ZooKeeper component, and setCallback narrows configuration events down to a
 * single key.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.VersionMarker;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicLongProperty;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;
import com.netflix.governator.annotations.Configuration;
import com.netflix.governator.lifecycle.ClasspathScanner;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration object which pull in values.
 * This will also pull in the {@link ZooKeeperConfigurationComponent}
 */
@Singleton
public class ConfigurationComponent {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationComponent.class);
    /**
     * Configuration list of extra packages that loadComponentVersions scans for version-marked
     * classes.
     */
    public static final String BASE_PACKAGES_KEY = "com.ixsadex.base.packages";

    private final ZooKeeperConfigurationComponent zkComponent;
    protected final MetricRegistry metricRegistry;

    /**
     * Filled once in the constructor and never refreshed; keys are annotation values and values
     * are package implementation versions.
     */
    private final Map<String, String> componentVersions;

    //this is the splitter that will be used by all ConfigurationComponets
    // unless overridden in the service
    protected static final String DEFAULT_DELIMITER = "[,;]";
    /**
     * Example: "a;b, ,c" splits into "a", "b", " ", "c"; trimResults turns " " into an empty
     * string and omitEmptyStrings drops it, giving [a, b, c].
     */
    protected Splitter defaultSplitter =
            Splitter.onPattern(DEFAULT_DELIMITER).
                    omitEmptyStrings().
                    trimResults();

    //
    // Version Information
    //

    public static final String APP_VERSION = "app.version";
    @Configuration(APP_VERSION)
    String appVersion;

    public static final String GIT_COMMIT = "git.commit";
    @Configuration(GIT_COMMIT)
    String gitCommit;

    public static final String BUILD_NUMBER = "build.number";
    @Configuration(BUILD_NUMBER)
    String buildNumber;

    //
    // Application
    //

    @Configuration("com.ixsadex.apollo.app.hostname")
    Supplier<String> appHostname = Suppliers.memoize(new Supplier<String>() {
        @Override
        public String get() {
            // Memoized, so the lookup runs only on the first get; if it fails, "localhost" is what
            // gets cached and returned from then on. The value is the host's address text, not its
            // name.
            try {
                return InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                LOG.warn("Could not determine hostname; assuming localhost: " + e.getMessage());
                return "localhost";
            }
        }
    });

    public static final int DEFAULT_APP_PORT = 8080;
    @Configuration("com.ixsadex.apollo.app.port")
    int appPort = DEFAULT_APP_PORT;

    //
    // Solr
    //

    public static final String SOLR_ZK_CONNECT = "com.ixsadex.apollo.solr.zk.connect";
    @Configuration(SOLR_ZK_CONNECT)
    public String solrZkConnect;

    public static final String SOLR_ZK_CLIENT_TIMEOUT = "com.ixsadex.apollo.solr.zk.client.timeout";
    @Configuration(SOLR_ZK_CLIENT_TIMEOUT)
    public int solrZKClientTimeout = 30 * 1000;

    public static final String SOLR_ZK_CONNECT_TIMEOUT = "com.ixsadex.apollo.solr.zk.connect.timeout";
    @Configuration(SOLR_ZK_CONNECT_TIMEOUT)
    public int solrZkConnectTimeout = 60 * 1000;

    public static final String SOLR_BUFFER_SIZE = "com.ixsadex.apollo.solr.buffer.size";
    @Configuration(SOLR_BUFFER_SIZE)
    public int solrBufferSize = 100;

    public static final String SOLR_BUFFER_FLUSH_INTERVAL = "com.ixsadex.apollo.solr.buffer.flushInterval";
    @Configuration(SOLR_BUFFER_FLUSH_INTERVAL)
    public int solrBufferFlushInterval = 1000;

    public static final String SOLR_COMMIT_WITHIN = "com.ixsadex.apollo.solr.commitWithin";
    @Configuration(SOLR_COMMIT_WITHIN)
    public int solrCommitWithin = 10000;

    public static final String SOLR_BUFFER_CONCURRENCY = "com.ixsadex.apollo.solr.buffer.concurrency";
    @Configuration(SOLR_BUFFER_CONCURRENCY)
    public int solrBufferConcurrency = 10;

    @Configuration("com.ixsadex.apollo.solr.signal.suffix")
    String solrSignalSuffix = "_signals";

    /**
     * With the default suffix, collection "c1" gives "c1_logs".
     */
    public String getSearchLogsCollectionName(String collection) {
        return collection + searchLogsSuffix;
    }

    @Configuration("com.ixsadex.apollo.solr.signal.aggr.suffix")
    String solrSignalAggrSuffix = "_aggr";

    public static final String DEFAULT_SEARCH_LOGS_COLLECTION_SUFFIX = "_logs";

    @Configuration("com.ixsadex.apollo.solr.searchlogs.suffix")
    String searchLogsSuffix = DEFAULT_SEARCH_LOGS_COLLECTION_SUFFIX;

    @Configuration("com.ixsadex.apollo.solr.searchlogs.default.clusterName")
    String searchLogsDefaultSearchClusterName = "default";

    /**
     * Joined with a collection id and ".clusterName" in getSearchLogsClusterName.
     */
    public static final String searchLogsClusterNameKeyPrefix = "com.ixsadex.apollo.solr.searchlogs.";

    /**
     * The per-collection key is built from the id, so "c1" reads
     * "com.ixsadex.apollo.solr.searchlogs.c1.clusterName". The injected default cluster name is
     * used when that key is unset.
     */
    public String getSearchLogsClusterName(String collectionId) {
        return getString(searchLogsClusterNameKeyPrefix + collectionId + ".clusterName", searchLogsDefaultSearchClusterName);
    }

    //
    // Apollo Logging
    //

    public static final String APOLLO_LOG = "com.ixsadex.apollo.log.enabled";
    @Configuration(APOLLO_LOG)
    boolean logEnabled = true;

    public boolean loggingEnabled() {
        // Reads the live key each call; the field only supplies the fallback, so changing it has
        // no effect once the key is set.
        return getBoolean(APOLLO_LOG, logEnabled);
    }

    public static final String APOLLO_LOG_LEVEL = "com.ixsadex.apollo.log.level";
    @Configuration(APOLLO_LOG_LEVEL)
    String logLevel = "INFO";

    public String logLevel() {
        return getString(APOLLO_LOG_LEVEL, logLevel);
    }

    public static final String AUDIT_LOG = "com.ixsadex.apollo.auditlog.enabled";
    @Configuration(AUDIT_LOG)
    boolean auditLogEnabled = true;

    public boolean auditLogEnabled() {
        return getBoolean(AUDIT_LOG, auditLogEnabled);
    }

    //
    // Auditlog monitoring
    //

    public static final String AUDIT_LOG_INTERNAL = "com.ixsadex.apollo.auditlog.internal.enabled";
    @Configuration(AUDIT_LOG_INTERNAL)
    boolean auditLogInternalEnabled = false;

    public boolean auditLogInternalEnabled() {
        return getBoolean(AUDIT_LOG_INTERNAL, auditLogInternalEnabled);
    }

    public static final String AUDIT_LOG_CLEAN_UP = "com.ixsadex.apollo.auditlog.clean_up.enabled";
    @Configuration(AUDIT_LOG_CLEAN_UP)
    boolean auditLogCleanUp = true;

    public boolean auditLogCleanUp() {
        return getBoolean(AUDIT_LOG_CLEAN_UP, auditLogCleanUp);
    }

    public static final String AUDIT_LOG_CLEAN_UP_KEEP_FOR = "com.ixsadex.apollo.auditlog.clean_up.keep_for";
    @Configuration(AUDIT_LOG_CLEAN_UP_KEEP_FOR)
    String auditLogCleanUpKeepFor = "7DAYS";

    public String auditLogCleanUpKeepFor() {
        return getString(AUDIT_LOG_CLEAN_UP_KEEP_FOR, auditLogCleanUpKeepFor);
    }

    public static final String AUDIT_LOG_CLEAN_UP_SCHEDULE = "com.ixsadex.apollo.auditlog.clean_up.schedule";
    @Configuration(AUDIT_LOG_CLEAN_UP_SCHEDULE)
    int auditLogCleanUpSchedule = 86400;

    public int auditLogCleanUpSchedule() {
        return getInt(AUDIT_LOG_CLEAN_UP_SCHEDULE, auditLogCleanUpSchedule);
    }

    public static final String USAGE_MONITOR = "usageMonitor";
    @Configuration(USAGE_MONITOR)
    boolean usageMonitorEnabled = false;

    public boolean usageMonitorEnabled() {
        return getBoolean(USAGE_MONITOR, usageMonitorEnabled);
    }

    public static final String USAGE_MONITOR_TEST_MODE = "usageMonitor.testMode";
    @Configuration(USAGE_MONITOR_TEST_MODE)
    boolean usageMonitorTestMode = false;

    public boolean usageMonitorTestMode() {
        return getBoolean(USAGE_MONITOR_TEST_MODE, usageMonitorTestMode);
    }

    public static final String METRICS_INDEXING_ENABLED = "com.ixsadex.apollo.metrics.enabled";
    @Configuration(METRICS_INDEXING_ENABLED)
    boolean metricsIndexingEnabled = true;

    public boolean metricsIndexingEnabled() {
        return getBoolean(METRICS_INDEXING_ENABLED, metricsIndexingEnabled);
    }

    @Inject
    public ConfigurationComponent(ZooKeeperConfigurationComponent zkComponent, MetricRegistry metricRegistry) {
        this.zkComponent = zkComponent;
        this.metricRegistry = metricRegistry;

        // Runs during construction, so the global configuration must already hold the
        // base-packages list by then.
        componentVersions = loadComponentVersions();
    }

    private Map<String,String> loadComponentVersions() {
        Map<String,String> map = new HashMap<>();
        // With no global configuration the map stays empty.
        if (getConfiguration() != null) {
            // Copied into a HashSet because the empty-list fallback cannot be added to and a set
            // drops the duplicate "com.ixsadex" added next.
            Set<String> packagesToScan = toSetOfStrings(getConfiguration().getList(BASE_PACKAGES_KEY, Collections.emptyList()));
            // "com.ixsadex" is always scanned in addition to the configured packages. The set
            // absorbs it if it is already listed.
            packagesToScan.add("com.ixsadex");

            // index them by service name
            ClasspathScanner scanner = new ClasspathScanner(packagesToScan, Arrays.asList(VersionMarker.class, ServiceName.class));
            Set<Class<?>> classes = scanner.getClasses();
            for (Class<?> aClass : classes) {
                // Null when the package manifest gives no implementation version; HashMap stores
                // the null as the value.
                String version = aClass.getPackage().getImplementationVersion();
                // A class carrying both annotations is indexed by its VersionMarker value only.
                // Two classes with the same value overwrite each other, and which one wins depends
                // on set iteration order.
                if (aClass.isAnnotationPresent(VersionMarker.class)) {
                    map.put(aClass.getAnnotation(VersionMarker.class).value(), version);
                } else if (aClass.isAnnotationPresent(ServiceName.class)) {
                    map.put(aClass.getAnnotation(ServiceName.class).value(), version);
                }
            }
        }

        return map;
    }

    private Set<String> toSetOfStrings(Collection list) {
        return new HashSet<>(list);
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Map<String, String> getComponentVersions() {
        return componentVersions;
    }

    public String getGitCommit() {
        return gitCommit;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getAppHostname() {
        return appHostname.get();
    }

    public int getAppPort() {
        return appPort;
    }

    public String getSolrSignalCollection(String collection) {
        return collection + solrSignalSuffix;
    }

    public String getSolrSignalAggrCollection(String collection) {
        // Both "c1" and "c1_signals" give "c1_signals_aggr" with the default suffixes, so passing
        // an already-suffixed name does not double the signal suffix.
        if (collection.endsWith(solrSignalSuffix)) {
            return collection + solrSignalAggrSuffix;
        } else {
            return collection + solrSignalSuffix + solrSignalAggrSuffix;
        }
    }

    public SearchCluster getDefaultSearchCluster() {
        // Built fresh on each call from the injected Solr fields, always named "default".
        return new SearchCluster("default",solrZkConnect, solrZKClientTimeout, solrZkConnectTimeout, true,
            solrBufferFlushInterval, solrBufferSize, solrBufferConcurrency, true);
    }

    public String getString(String key, String defaultValue) {
        // Returns the key's current value, or defaultValue when the key is unset.
        DynamicStringProperty property = DynamicPropertyFactory.getInstance().getStringProperty(key, defaultValue);
        return property.get();
    }

    public int getInt(String key, int defaultValue) {
        DynamicIntProperty property = DynamicPropertyFactory.getInstance().getIntProperty(key, defaultValue);
        return property.get();
    }

    public long getLong(String key, int defaultValue) {
        DynamicLongProperty property = DynamicPropertyFactory.getInstance().getLongProperty(key, defaultValue);
        return property.get();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        DynamicBooleanProperty property = DynamicPropertyFactory.getInstance().getBooleanProperty(key, defaultValue);
        return property.get();
    }

    public void setOverrideProperty(String key, Object value) {
        // Writes go only to the ZooKeeper component; readers see them once that source reaches the
        // global configuration.
        zkComponent.setProperty(key, value);
    }

    public void setCallback(final String key, final ConfigurationListener listener) {
        ((AbstractConfiguration) getConfiguration()).addConfigurationListener(new ConfigurationListener() {
            @Override
            public void configurationChanged(ConfigurationEvent event) {
                // Commons Configuration fires each change twice, before and after the update; only
                // the after-update event for the exact key is forwarded. A null key never matches.
                if (!event.isBeforeUpdate() && null != key && key.equals(event.getPropertyName())) {
                    listener.configurationChanged(event);
                }
            }
        });
    }

    /**
     * Returns the global configuration instance as an aggregated configuration.
     * @return AggregatedConfiguration
     */
    public AggregatedConfiguration getConfiguration() {
        // The cast fails if the global instance is not an AggregatedConfiguration.
        return (AggregatedConfiguration)ConfigurationManager.getConfigInstance();
    }

    /**
     * The default splitter is used for the key.split() methods
     */
    protected Splitter getSplitter() {
        // Subclasses can override this to change how split separates values.
        return defaultSplitter;
    }

    /**
     * This method is just a helper that will split the input
     * into desired components. A null input is treated as an
     * empty string.
     * @param value -- the string to split.
     *
     */
    public List<String> split(String value) {
        // Returns a new ArrayList, so callers may change it freely.
        return Lists.newArrayList(
                getSplitter().split(Strings.nullToEmpty(value))
        );
    }

    /**
     * Returns the value of the property from the first of the given configurations
     * that defines it, checking them in the order specified.
     *
     * @param key property to lookup
     * @param defValue fall back if the property was not set in any of the given sources
     * @param configs highest priority is the first config specified in this list (can be null)
     * @return the property value, or defValue if no configuration defines it
     */
    public static <T> T getPropertyFromConfigurations(String key, T defValue, @Nullable org.apache.commons.configuration.Configuration... configs) {
        // A null array means no sources, so defValue is returned.
        if (configs != null) {
            for (org.apache.commons.configuration.Configuration c : configs) {
                // A key that is absent reads as null and falls through to the next config; for
                // example, a key set only in the second config returns the second config's value.
                Object val = c.getProperty(key);
                if (val != null)
                    return (T)val;
            }
        }

        return defValue;
    }

}
