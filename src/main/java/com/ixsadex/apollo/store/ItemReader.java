package com.ixsadex.apollo.store;

/**
 * Turns the stored bytes of an item back into the item.
 */
public interface ItemReader<T> {
    T read(byte[] bytes) throws Exception;
}
