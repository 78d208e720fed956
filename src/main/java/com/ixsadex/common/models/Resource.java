package com.ixsadex.common.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A file a connector uses, such as a certificate or a list of start URLs, by its file name, with
 * the parameters that came with it (upload) or that describe it (listing: "size" in bytes and
 * "lastModified" in epoch milliseconds).
 */
public class Resource {
    public String fileName;
    public Map<String, String> params = new LinkedHashMap<String, String>();

    public Resource() {
    }

    public Resource(String fileName, Map<String, String> params) {
        this.fileName = fileName;
        if (params != null) {
            this.params.putAll(params);
        }
    }
}
