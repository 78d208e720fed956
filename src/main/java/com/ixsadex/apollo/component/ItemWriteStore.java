/*
 * Declares the write side of an id-keyed store. The overloads differ only in whether uri params,
 * an expected version and a create flag are passed. HistoryStore pairs create with a read that
 * found nothing, so a concurrent first write fails with ItemAlreadyExistsException.
 */
package com.ixsadex.apollo.component;

import java.util.List;
import java.util.Map;

/**
 * Write side of an item store. A version of -1 matches any stored version.
 */
public interface ItemWriteStore<T> {

    int putItem(String id, T item) throws ItemStoreException;

    int putItem(String id, T item, int version) throws ItemStoreException;

    int putItem(String id, Map<String, Object> uriParams, T item) throws ItemStoreException;

    int putItem(String id, Map<String, Object> uriParams, T item, int version) throws ItemStoreException;

    int putItem(String id, T item, int version, boolean create) throws ItemStoreException;

    /**
     * With create set, the item is meant to be new; otherwise version must match the stored one
     * unless it is -1.
     */
    int putItem(String id, Map<String, Object> uriParams, T item, int version, boolean create) throws ItemStoreException;

    boolean deleteItem(String id) throws ItemStoreException;

    boolean deleteItem(String id, int version) throws ItemStoreException;

    boolean deleteItem(String id, Map<String, Object> uriParams) throws ItemStoreException;

    boolean deleteItem(String id, Map<String, Object> uriParams, int version) throws ItemStoreException;

    void deleteAllItems() throws ItemStoreException;

    List<String> deleteAllItems(Map<String, Object> uriParams) throws ItemStoreException;
}
