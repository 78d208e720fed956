/*
 * Gives item stores their write side on top of the read side. The many putItem and deleteItem
 * overloads fill in an empty URI parameter map and a default version, then pass control to the
 * fullest overloads, which subclasses supply. asBytes turns an item into bytes through the
 * injected ItemWriter and times the work. The constructor registers its timers and meter under the
 * concrete subclass's name, so each store type reports its own metrics.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractItemStore<T> extends AbstractItemReadStore<T> implements ItemWriteStore<T> {

    protected String storePath;

    protected final Timer putItemTimer;

    protected final Meter notFound;

    protected final Timer serializeTimer;

    protected final ItemWriter<T> itemWriter;

    public AbstractItemStore(String storePath, MetricRegistry metricRegistry,
                             ItemReader<T> itemReader, ItemWriter<T> itemWriter) {
        super(metricRegistry, storePath, itemReader);
        this.storePath = storePath;
        // getClass() returns the runtime subclass, so two store subclasses get separate names such
        // as "...FooStore.putItem" and "...BarStore.putItem" rather than sharing one timer.
        this.putItemTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "putItem"));
        this.notFound = this.metricRegistry.meter(MetricRegistry.name(getClass(), "notFound"));
        this.serializeTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "serialize"));
        this.itemWriter = itemWriter;
    }

    /**
     * Any exception from the writer, runtime ones included, is wrapped in
     * ItemSerializationException along with the item's toString. The timer is stopped in finally,
     * so failed attempts are still timed.
     */
    protected byte[] asBytes(T item) throws ItemStoreException.ItemSerializationException {
        byte[] updated;
        Timer.Context timer = this.serializeTimer.time();
        try {
            updated = itemWriter.write(item);
        } catch (Exception e) {
            throw new ItemStoreException.ItemSerializationException("Could not serialize item '" + item + "'" , e);
        } finally {
            timer.stop();
        }
        return updated;
    }

    @Override
    public int putItem(String id, T item) throws ItemStoreException {
        // Version -1 is what these overloads pass when the caller gives no version.
        return putItem(id, new HashMap<String, Object>(), item, -1);
    }

    @Override
    public int putItem(String id, T item, int version) throws ItemStoreException {
        return putItem(id, new HashMap<String, Object>(), item, version);
    }

    @Override
    public int putItem(String id, Map<String, Object> uriParams, T item) throws ItemStoreException {
        return putItem(id, uriParams, item, -1);
    }

    /**
     * First tries a create, passing -99 as the version. Only if the item already exists does it
     * retry as an update with the caller's version, so a missing item is created whatever version
     * was asked for. Any other exception from the create attempt propagates without a retry.
     */
    @Override
    public int putItem(String id, Map<String, Object> uriParams, T item, int version) throws ItemStoreException {
        try {
            return putItem(id, uriParams, item, -99, true);
        } catch (ItemStoreException.ItemAlreadyExistsException e) {
            return putItem(id, uriParams, item, version, false);
        }
    }

    @Override
    public int putItem(String id, T item, int version, boolean create) throws ItemStoreException {
        return putItem(id, new HashMap<String, Object>(), item, version, create);
    }

    @Override
    public boolean deleteItem(String id) throws ItemStoreException {
        return deleteItem(id, new HashMap<String, Object>());
    }

    @Override
    public boolean deleteItem(String id, int version) throws ItemStoreException {
        return deleteItem(id, new HashMap<String, Object>(), version);
    }

    @Override
    public boolean deleteItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
        return deleteItem(id, uriParams, -1);
    }

    @Override
    public void deleteAllItems() throws ItemStoreException {
        deleteAllItems(new HashMap<>());
    }

}
