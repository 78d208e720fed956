/*
 * Builds item reads on a byte fetch. getItem gets the raw bytes for an id through getItemBytes and
 * returns an absent result when there are none. Otherwise it decodes the bytes with the item
 * reader and keeps the byte result's child flag and version. getPath expands the item path
 * template with the id and any other URI parameters.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.store.ItemReader;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads items through getItemBytes and the item reader. Items live at storePath + "/{_id}".
 */
public abstract class AbstractItemReadStore<T> implements ItemReadStore<T> {
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    protected final MetricRegistry metricRegistry;
    protected final String itemPath;
    protected final Timer getItemTimer;
    protected final Timer listItemsTimer;
    protected final Timer deserializeTimer;
    protected final ItemReader<T> itemReader;

    public AbstractItemReadStore(MetricRegistry metricRegistry, String storePath, ItemReader<T> itemReader) {
        this.metricRegistry = metricRegistry;
        this.itemPath = storePath + "/{_id}";
        this.itemReader = itemReader;
        // Metric names are built from getClass(), so each concrete subclass registers its own
        // timers, named with its class name followed by ".getItem" and so on.
        this.getItemTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "getItem"));
        this.listItemsTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "listItems"));
        this.deserializeTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "deserialize"));
    }

    protected String getPath(String id, Map<String, Object> uriParams) {
        // The copy leaves the caller's map unchanged, and the "_id" put here overrides any "_id"
        // the caller passed. A storePath of "/items" with id "a1" gives "/items/a1".
        Map<String, Object> params = new HashMap<>(uriParams);
        params.put("_id", id);
        return UriBuilder.fromPath(itemPath).buildFromMap(params).getPath();
    }

    @Override
    public ItemAndVersion<T> getItem(String id) throws ItemStoreException {
        return getItem(id, new HashMap<String, Object>());
    }

    @Override
    public ItemAndVersion<T> getItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
        ItemAndVersion<byte[]> bytes = getItemBytes(id, uriParams);
        if (!bytes.isPresent()) {
            return ItemAndVersion.absent();
        }
        T item;
        Timer.Context timer = deserializeTimer.time();
        try {
            item = itemReader.read(bytes.get());
        } catch (Exception e) {
            throw new ItemStoreException.ItemSerializationException("Could not read item '" + id + "'", e);
        } finally {
            timer.stop();
        }
        return ItemAndVersion.of(item, bytes.hasChildren(), bytes.getVersion());
    }
}
