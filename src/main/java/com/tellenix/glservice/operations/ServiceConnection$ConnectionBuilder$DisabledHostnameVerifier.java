/*
 * Host-name verifier that returns true for any host and session; the connection builder installs
 * it on each HTTPS connection it opens.
 */
package com.tellenix.glservice.operations;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class ServiceConnection$ConnectionBuilder$DisabledHostnameVerifier implements HostnameVerifier {
    ServiceConnection$ConnectionBuilder$DisabledHostnameVerifier() {
    }

    // Accepts every host name
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
