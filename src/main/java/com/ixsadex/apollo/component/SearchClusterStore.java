/*
 * Stores search cluster definitions by id under "/search-clusters", mapped to and from JSON with
 * Jackson. All reading, writing and versioning come from ItemStore; SearchClusterComponent reads
 * it to build its clients and writes the default cluster.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The search clusters known to the platform, by id, in ZooKeeper.
 */
@AutoBindSingleton
@Singleton
public class SearchClusterStore extends ItemStore<SearchCluster> {
    @Inject
    public SearchClusterStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, "/search-clusters", ItemReaders.newJacksonReader(mapper, SearchCluster.class), ItemWriters.newJacksonWriter(mapper, SearchCluster.class));
    }
}
