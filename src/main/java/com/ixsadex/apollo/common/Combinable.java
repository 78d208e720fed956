package com.ixsadex.apollo.common;

/**
 * A result that collectAll calls merge across nodes: the local result absorbs each remote result,
 * and records each remote failure.
 */
public interface Combinable<T> {
    T combine(T other);

    T combineError(Throwable error);
}
