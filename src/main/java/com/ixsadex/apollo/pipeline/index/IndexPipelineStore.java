/*
 * Stores Pipeline objects in ZooKeeper by giving the generic item store the ZooKeeper client,
 * metrics, this path and a Jackson reader and writer for Pipeline; each nested stage keeps its
 * "type" property, so it reads back as its own stage class.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Index pipelines as JSON in ZooKeeper under "/index-pipelines", keyed by pipeline id.
 */
@AutoBindSingleton
@Singleton
public class IndexPipelineStore extends ItemStore<Pipeline> {
    /**
     * Changing this path leaves already stored pipelines unread under the old one.
     */
    public static final String PATH = "/index-pipelines";

    @Inject
    public IndexPipelineStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        // Reader and writer share the injected mapper, so pipelines are written and read with the
        // same settings.
        super(curator, metricRegistry, PATH, ItemReaders.newJacksonReader(mapper, Pipeline.class), ItemWriters.newJacksonWriter(mapper, Pipeline.class));
    }
}
