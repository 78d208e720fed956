package com.ixsadex.apollo;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.ixsadex.apollo.service.ConfigurationModule;
import com.netflix.config.ConfigurationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.curator.test.TestingServer;

/**
 * One in-process ZooKeeper per test JVM, and (Archaius being a static singleton) one installed
 * platform configuration: system properties (pointing at this ZooKeeper), a properties file that
 * sets {@link #FILE_KEY}, and the defaults. {@link #injector()} adds the ConfigurationModule
 * components on top, as the web app does.
 */
public final class TestZooKeeper {
    public static final String FILE_KEY = "com.ixsadex.apollo.test.fromFile";

    private static TestingServer server;
    private static Injector injector;

    public static synchronized String connectString() throws Exception {
        if (server == null) {
            server = new TestingServer();
            System.setProperty(CuratorComponent.ZK_CONNECT, server.getConnectString());
            File file = File.createTempFile("apollo-test", ".properties");
            file.deleteOnExit();
            Files.write(file.toPath(), (FILE_KEY + "=file\n").getBytes(StandardCharsets.UTF_8));
            System.setProperty(ApolloConfigurationFactory.CONFIG_FILE_KEY, file.getPath());
            try {
                ConfigurationManager.install(new ApolloConfigurationFactory().createConfiguration());
            } finally {
                System.clearProperty(ApolloConfigurationFactory.CONFIG_FILE_KEY);
            }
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
