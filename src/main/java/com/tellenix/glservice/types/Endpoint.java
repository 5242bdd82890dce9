/*
 * Holds an unchangeable port number and host name, built by Port.
 */
package com.tellenix.glservice.types;

class Endpoint {
    public final int port;
    public final String host;

    Endpoint( int port, String host ) {
        this.port = port;
        this.host = host;
    }
}
