/*
 * Unchecked failures of an item store, with subclasses that let callers tell a serialization or
 * storage problem from a conflict. HistoryStore catches the two conflict types,
 * ItemAlreadyExistsException and ItemVersionException, to retry its read-modify-write, and turns
 * the rest into errors.
 */
package com.ixsadex.apollo.component;

/**
 * A failure of an item store. Unchecked, since store reads call checks that may throw it.
 */
public class ItemStoreException extends RuntimeException {

    public ItemStoreException(String message) {
        super(message);
    }

    public ItemStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public static class ItemSerializationException extends ItemStoreException {
        public ItemSerializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class ItemStorageException extends ItemStoreException {
        public ItemStorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class ItemAlreadyExistsException extends ItemStoreException {
        public ItemAlreadyExistsException(String message) {
            super(message);
        }
    }

    public static class ItemVersionException extends ItemStoreException {
        public ItemVersionException(String message) {
            super(message);
        }

        public ItemVersionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
