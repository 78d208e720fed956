package com.ixsadex.utils;

import java.util.UUID;

/**
 * Random ids for new records. The 32 lower-case hex digits are safe in URL paths and ZooKeeper
 * node names.
 */
public class RandomId {

    public static String create() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
