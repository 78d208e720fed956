/*
 * Adapts a Jackson ObjectMapper to ItemWriter.
 */
package com.ixsadex.apollo.store;

import org.codehaus.jackson.map.ObjectMapper;

public class ItemWriters {

    public static <T> ItemWriter<T> newJacksonWriter(final ObjectMapper mapper, final Class<T> itemClass) {
        return new ItemWriter<T>() {
            @Override
            public byte[] write(T item) throws Exception {
                // writerWithType makes itemClass the root type, so the item is serialized as that
                // declared class rather than its runtime subclass.
                return mapper.writerWithType(itemClass).writeValueAsBytes(item);
            }
        };
    }
}
