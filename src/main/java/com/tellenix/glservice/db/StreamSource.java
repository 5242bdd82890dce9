/*
 * Closeable source of a stream; its limit field is an implicit constant, always zero.
 */
package com.tellenix.glservice.db;

import java.util.stream.Stream;

public interface StreamSource<T> extends AutoCloseable {
    int limit = 0;

    Stream<T> stream();

}
