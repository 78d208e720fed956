package com.ixsadex.apollo.common;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;

/**
 * Builds the platform's Curator clients, unstarted. Nodes created without data get empty data,
 * not Curator's default (the client host's address).
 */
public class ApolloCuratorFrameworkFactory {

    public static CuratorFramework newClient(String connectString, RetryPolicy retryPolicy) {
        return builder(connectString, retryPolicy).build();
    }

    public static CuratorFrameworkFactory.Builder builder(String connectString, RetryPolicy retryPolicy) {
        return CuratorFrameworkFactory.builder()
                .connectString(connectString)
                .retryPolicy(retryPolicy)
                .defaultData(new byte[0]);
    }
}
