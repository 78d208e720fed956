/*
 * Keeps event histories of services and of their items in ZooKeeper through two Jackson-backed
 * stores: this store itself, under a fixed path for service histories, and a private nested store
 * whose path holds a {service} segment for item histories. Every public method turns an
 * ItemStoreException into a RESTError with status 500, except an add that keeps losing to other
 * writers, which ends in 409. Adds read the current history, append the event and write it back
 * only if nobody changed it in between. Both stores must be initialized through init before use.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Histories of services and of their items, each a {@link History} node in ZooKeeper. Service
 * histories live at {@value #SERVICES_PATH}/{service}; item histories in a separate tree,
 * {@value #ITEMS_PATH}/{item}, so clearing a service's history leaves its items' histories alone.
 * A history that was never written reads as empty.
 */
@Singleton
public class HistoryStore extends ItemStore<History> {
    public static final String SERVICES_PATH = "/history/services";
    /**
     * The {service} segment lines up with the "service" key that serviceParams puts into the uri
     * params, so every item-history call must pass those params.
     */
    public static final String ITEMS_PATH = "/history/items/{service}";

    /** Read-modify-write rounds tried when other writers change the same history meanwhile. */
    static final int MAX_ATTEMPTS = 10;

    /**
     * Built with new in the constructor, sharing the curator, metrics and mapper, so only this
     * class's init prepares it.
     */
    private final ItemStore<History> itemHistory;

    @Inject
    public HistoryStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, SERVICES_PATH,
              ItemReaders.newJacksonReader(mapper, History.class), ItemWriters.newJacksonWriter(mapper, History.class));
        this.itemHistory = new ItemStore<>(curator, metricRegistry, ITEMS_PATH,
              ItemReaders.newJacksonReader(mapper, History.class), ItemWriters.newJacksonWriter(mapper, History.class));
    }

    @Override
    @WhenReady
    public void init(CuratorComponent curator) {
        // The nested store is not injected, so it is initialized here right after this one.
        super.init(curator);
        itemHistory.init(curator);
    }

    public void addServiceHistory(String service, HistoryEvent event) throws RESTError {
        // Service histories take no params, since SERVICES_PATH has no placeholder.
        add(this, service, noParams(), event);
    }

    public List<String> listAllServiceHistory() throws RESTError {
        try {
            return listItems(noParams());
        } catch (ItemStoreException e) {
            throw storeError(e);
        }
    }

    public void clearAllServiceHistory() throws RESTError {
        try {
            // Only the service tree is emptied; item histories under ITEMS_PATH stay.
            deleteAllItems(noParams());
        } catch (ItemStoreException e) {
            throw storeError(e);
        }
    }

    public History getServiceHistory(String service) throws RESTError {
        return get(this, service, noParams());
    }

    public void clearServiceHistory(String service) throws RESTError {
        try {
            deleteItem(service, noParams());
        } catch (ItemStoreException e) {
            throw storeError(e);
        }
    }

    public List<String> listAllItemHistory(String service) throws RESTError {
        try {
            return itemHistory.listItems(serviceParams(service));
        } catch (ItemStoreException e) {
            throw storeError(e);
        }
    }

    public void clearAllItemHistory(String service) throws RESTError {
        try {
            itemHistory.deleteAllItems(serviceParams(service));
        } catch (ItemStoreException e) {
            throw storeError(e);
        }
    }

    public History getItemHistory(String service, String item) throws RESTError {
        return get(itemHistory, item, serviceParams(service));
    }

    public void addItemHistory(String service, String item, HistoryEvent event) throws RESTError {
        add(itemHistory, item, serviceParams(service), event);
    }

    public void clearItemHistory(String service, String item) throws RESTError {
        try {
            itemHistory.deleteItem(item, serviceParams(service));
        } catch (ItemStoreException e) {
            throw storeError(e);
        }
    }

    private static History get(ItemStore<History> store, String id, Map<String, Object> params) throws RESTError {
        try {
            ItemAndVersion<History> history = store.getItem(id, params);
            // An absent node reads as a new empty History, so callers never get null.
            return history.isPresent() ? history.get() : new History();
        } catch (ItemStoreException e) {
            throw storeError(e);
        }
    }

    private static void add(ItemStore<History> store, String id, Map<String, Object> params, HistoryEvent event) throws RESTError {
        try {
            // Optimistic retry: a round reads version 3, say, and another writer stores version 4
            // first; the put then fails with ItemVersionException and the next round rereads
            // version 4 and appends to that. If the history was absent, the put is a create, and a
            // concurrent create fails with ItemAlreadyExistsException instead. Any other store
            // failure leaves the loop for the outer catch.
            for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                ItemAndVersion<History> current = store.getItem(id, params);
                History history = current.isPresent() ? current.get() : new History();
                history.add(event);
                try {
                    // Creates when absent, else updates only the version just read.
                    store.putItem(id, new HashMap<>(params), history, current.getVersion(), !current.isPresent());
                    return;
                } catch (ItemStoreException.ItemAlreadyExistsException | ItemStoreException.ItemVersionException e) {
                    // written by someone else meanwhile: read again
                }
            }
        } catch (ItemStoreException e) {
            throw storeError(e);
        }
        // Reached only after MAX_ATTEMPTS rounds all lost to concurrent writers.
        throw new RESTError(Response.Status.CONFLICT, Errors.ZooKeeper,
                            "History of '" + id + "' kept changing; event not added after " + MAX_ATTEMPTS + " attempts");
    }

    private static RESTError storeError(ItemStoreException e) {
        return new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, e);
    }

    private static Map<String, Object> noParams() {
        // A fresh mutable map on each call, so no call shares a map with another.
        return new HashMap<>();
    }

    private static Map<String, Object> serviceParams(String service) {
        Map<String, Object> params = new HashMap<>();
        params.put("service", service);
        return params;
    }
}
