package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriter;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Standalone index stage configs as JSON in ZooKeeper under "/index-stages", keyed by stage id.
 */
@AutoBindSingleton
@Singleton
public class IndexStageConfigStore extends ItemStore<StageConfig> {
    public static final String PATH = "/index-stages";

    @Inject
    public IndexStageConfigStore(CuratorComponent curator, MetricRegistry metricRegistry, final ObjectMapper mapper) {
        // Written as the stage's own class: a writer typed as StageConfig would keep only the id and type.
        super(curator, metricRegistry, PATH, ItemReaders.newJacksonReader(mapper, StageConfig.class), new ItemWriter<StageConfig>() {
            @Override
            public byte[] write(StageConfig item) throws Exception {
                return mapper.writeValueAsBytes(item);
            }
        });
    }
}
