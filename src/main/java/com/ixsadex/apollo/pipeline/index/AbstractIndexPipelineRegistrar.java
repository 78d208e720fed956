package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.component.ItemStoreException;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a subclass's stage configs and pipelines once both stores are ready. An id that is already
 * stored is left as it is, so edits made after the first start survive restarts. Each item is
 * created atomically, so nodes starting together cannot overwrite one another. Stages that appear
 * only inside a pipeline are stored within that pipeline, not on their own.
 */
public abstract class AbstractIndexPipelineRegistrar {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractIndexPipelineRegistrar.class);

    protected final IndexPipelineStore pipelineStore;
    protected final IndexStageConfigStore stageStore;
    protected final ObjectMapper mapper;

    // The lists are read at readiness, not here: a subclass's instance fields are still unset
    // while this constructor runs.
    protected AbstractIndexPipelineRegistrar(IndexPipelineStore pipelineStore, IndexStageConfigStore stageStore, ObjectMapper mapper) {
        this.pipelineStore = pipelineStore;
        this.stageStore = stageStore;
        this.mapper = mapper;
    }

    protected abstract List<? extends StageConfig> stageConfigsToRegister();

    protected abstract List<Pipeline> pipelinesToRegister();

    /**
     * The stores are parameters so that this runs only after each store has its ZooKeeper client.
     */
    @WhenReady
    public void register(IndexPipelineStore pipelines, IndexStageConfigStore stages) {
        for (StageConfig stage : stageConfigsToRegister()) {
            registerIfAbsent(stages, stage.getId(), stage);
        }
        for (Pipeline pipeline : pipelinesToRegister()) {
            registerIfAbsent(pipelines, pipeline.id, pipeline);
        }
    }

    private <T> void registerIfAbsent(ItemStore<T> store, String id, T item) {
        try {
            store.putItem(id, item, -1, true);
            LOG.info("Registered '{}': {}", id, mapper.writeValueAsString(item));
        } catch (ItemStoreException.ItemAlreadyExistsException e) {
            LOG.debug("'{}' is already registered", id);
        } catch (Exception e) {
            LOG.warn("Failed to register '" + id + "'", e);
        }
    }
}
