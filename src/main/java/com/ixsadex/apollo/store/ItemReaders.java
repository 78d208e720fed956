/*
 * Adapts a Jackson ObjectMapper to ItemReader: read decodes the stored bytes into an instance of
 * itemClass, letting parse errors propagate.
 */
package com.ixsadex.apollo.store;

import org.codehaus.jackson.map.ObjectMapper;

public class ItemReaders {

    public static <T> ItemReader<T> newJacksonReader(final ObjectMapper mapper, final Class<T> itemClass) {
        return new ItemReader<T>() {
            @Override
            public T read(byte[] bytes) throws Exception {
                return mapper.readValue(bytes, itemClass);
            }
        };
    }
}
