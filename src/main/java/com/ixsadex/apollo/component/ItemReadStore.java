/*
 * Declares the read side of an id-keyed store, where ids may be placed in a path through uri
 * params. Reads return an ItemAndVersion that carries the item, whether the node has children and
 * its stored version, so a caller can write back conditionally on that version.
 */
package com.ixsadex.apollo.component;

import java.util.List;
import java.util.Map;

/**
 * Read side of an item store: items by id, with the version they were stored at.
 */
public interface ItemReadStore<T> {

    ItemAndVersion<T> getItem(String id) throws ItemStoreException;

    ItemAndVersion<T> getItem(String id, Map<String, Object> uriParams) throws ItemStoreException;

    boolean hasItem(String id, Map<String, Object> uriParams) throws ItemStoreException;

    ItemAndVersion<byte[]> getItemBytes(String id, Map<String, Object> uriParams) throws ItemStoreException;

    List<String> listItems(Map<String, Object> uriParams) throws ItemStoreException;

    class ItemAndVersion<T> {
        /**
         * One shared instance serves every type parameter, which works because it holds no item;
         * absent() hands it out through an unchecked cast.
         */
        private static final ItemAndVersion<?> ABSENT = new ItemAndVersion<>(null, false, -1);

        private final T item;
        private final boolean hasChildren;
        private final int version;

        private ItemAndVersion(T item, boolean hasChildren, int version) {
            this.item = item;
            this.hasChildren = hasChildren;
            this.version = version;
        }

        @SuppressWarnings("unchecked")
        public static <T> ItemAndVersion<T> absent() {
            return (ItemAndVersion<T>) ABSENT;
        }

        public static <T> ItemAndVersion<T> of(T item, boolean hasChildren, int version) {
            return new ItemAndVersion<>(item, hasChildren, version);
        }

        public boolean isPresent() {
            // Presence depends only on a non-null item, so of(null, ...) also reads as absent.
            return item != null;
        }

        public T get() {
            if (item == null) {
                throw new IllegalStateException("Item is absent");
            }
            return item;
        }

        public boolean hasChildren() {
            return hasChildren;
        }

        public int getVersion() {
            // -1 for the shared absent value.
            return version;
        }
    }
}
