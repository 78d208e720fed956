package com.ixsadex.apollo.store;

/**
 * Turns an item into the bytes that are stored.
 */
public interface ItemWriter<T> {
    byte[] write(T item) throws Exception;
}
