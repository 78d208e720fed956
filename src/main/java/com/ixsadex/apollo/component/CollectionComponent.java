package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The collections known to the platform, by public id, kept in ZooKeeper so every node sees them.
 * Ready once its store can reach ZooKeeper.
 */
@Singleton
public class CollectionComponent {

    private final MetricRegistry metricRegistry;
    private final ObjectMapper mapper;
    private volatile ItemStore<Collection> store;

    @Inject
    public CollectionComponent(MetricRegistry metricRegistry, ObjectMapper mapper) {
        this.metricRegistry = metricRegistry;
        this.mapper = mapper;
    }

    @WhenReady
    public void init(CuratorComponent curator) {
        store = new ItemStore<>(curator.get(), metricRegistry, "/collections",
                ItemReaders.newJacksonReader(mapper, Collection.class), ItemWriters.newJacksonWriter(mapper, Collection.class));
    }

    private ItemStore<Collection> store() {
        if (store == null) {
            throw new IllegalStateException("Collections are not yet available");
        }
        return store;
    }

    /**
     * @throws IOException when ZooKeeper cannot be read
     */
    public boolean hasCollection(String collectionId) throws IOException {
        try {
            return store().hasItem(collectionId, new HashMap<String, Object>());
        } catch (ItemStoreException e) {
            throw new IOException("Could not look up collection '" + collectionId + "'", e);
        }
    }

    /**
     * @throws IOException when ZooKeeper cannot be read or the stored collection cannot be parsed
     */
    public Optional<Collection> getCollection(String collectionId) throws IOException {
        try {
            ItemReadStore.ItemAndVersion<Collection> item = store().getItem(collectionId);
            return item.isPresent() ? Optional.of(item.get()) : Optional.<Collection>absent();
        } catch (ItemStoreException e) {
            throw new IOException("Could not read collection '" + collectionId + "'", e);
        }
    }

    /**
     * Registers the collection under its id, replacing any earlier entry.
     */
    public void putCollection(Collection collection) throws IOException {
        try {
            store().putItem(collection.id, collection);
        } catch (ItemStoreException e) {
            throw new IOException("Could not store collection '" + collection.id + "'", e);
        }
    }
}
