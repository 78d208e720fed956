package com.ixsadex.apollo.common.error;

/**
 * A failure of a call to another node, with the URL of that node's resource.
 */
public class RemoteException extends RuntimeException {
    private final String url;

    public RemoteException(String url, Throwable cause) {
        super("Call to " + url + " failed: " + (cause != null ? cause.getMessage() : null), cause);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
