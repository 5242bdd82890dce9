package com.tellenix.glservice.types;

/**
 * What the server knows of the scripts that select the licenses a checkout may take (see
 * {@link CheckoutScript}).
 */
public final class LicensingScript {

    private LicensingScript() {
    }

    /**
     * The languages a licensing script can be written in.
     */
    public enum ScriptLanguage {

        /** MVEL expressions. */
        MVEL
    }
}
