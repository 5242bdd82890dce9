/*
 * Checked exception that carries only a message.
 */
package com.tellenix.glservice.types;

public class LicenseException extends Exception {
    private static final long serialVersionUID = -1925978194353573041L;

    public LicenseException(String msg) {
        super(msg);
    }

}
