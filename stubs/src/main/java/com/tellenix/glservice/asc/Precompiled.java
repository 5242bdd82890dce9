/*
 * STAND-IN. The precompiled Lua chunks with which the trusted storage payload is built for the
 * publisher's protection library (see ASC) are that library's and can't be had here. This
 * stand-in holds none and refuses every request for one, so no payload is built.
 */
package com.tellenix.glservice.asc;

import java.io.InputStream;

public final class Precompiled {

    /**
     * The precompiled chunks.
     */
    public enum Blob {
        serialize_parameters_java,
        bytes_to_lstring,
        set_global_values
    }

    private Precompiled() {
    }

    /**
     * @throws SecurityException always: this stand-in holds no chunk
     */
    public static InputStream getStream(Blob blob) {
        throw new SecurityException("no precompiled chunk");
    }

    /**
     * @throws SecurityException always: this stand-in holds no chunk
     */
    public static byte[] getArray(Blob blob) {
        throw new SecurityException("no precompiled chunk");
    }
}
