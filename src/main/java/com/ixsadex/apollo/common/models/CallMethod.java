package com.ixsadex.apollo.common.models;

/**
 * The HTTP verb of a call; toString() is the verb sent.
 */
public enum CallMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS
}
