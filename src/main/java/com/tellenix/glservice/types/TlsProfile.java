package com.tellenix.glservice.types;

/**
 * The sets of TLS cipher suites the server can be told to offer. Without a profile the server
 * offers the suites the JVM enables.
 */
public enum TlsProfile {

    /** Only current, strong suites. */
    MODERN,

    /** A wider choice, for older clients. */
    COMPATIBLE;

    /**
     * @param text a profile's name, in any letter case, or null
     * @return the profile named, or null if the text names none
     */
    public static TlsProfile parse(String text) {
        for (TlsProfile profile : values()) {
            if (profile.name().equalsIgnoreCase(text)) {
                return profile;
            }
        }
        return null;
    }
}
