package com.ixsadex.apollo;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.ixsadex.apollo.service.ConfigurationModule;
import com.netflix.config.ConfigurationManager;

import org.apache.curator.test.TestingServer;

/**
 * One in-process ZooKeeper per test JVM, and (Archaius being a static singleton) one installed
 * platform configuration: system properties (pointing at this ZooKeeper) and the defaults.
 * {@link #injector()} adds the ConfigurationModule components on top, as the web app does.
 */
public final class TestZooKeeper {
    private static TestingServer server;
    private static Injector injector;

    public static synchronized String connectString() throws Exception {
        if (server == null) {
            server = new TestingServer();
            System.setProperty(CuratorComponent.ZK_CONNECT, server.getConnectString());
            ConfigurationManager.install(new ApolloConfigurationFactory().createConfiguration());
        }
        return server.getConnectString();
    }

    public static synchronized Injector injector() throws Exception {
        if (injector == null) {
            connectString();
            injector = Guice.createInjector(new ConfigurationModule());
            injector.getInstance(CuratorComponent.class).awaitConnection();
        }
        return injector;
    }

    private TestZooKeeper() {
    }
}
