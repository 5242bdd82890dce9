package com.tellenix.glservice.checkout;

/**
 * The outcome a checkout script may give for a feature: accept it with the default priority,
 * or reject it.  A script may also give a priority as a number, where a negative number rejects.
 */
public enum CheckoutResult {

    /** The feature is accepted with the default priority. */
    ACCEPT(0),

    /** The feature is rejected. */
    REJECT(-1);

    /** The priority the outcome stands for. */
    private final int value;

    CheckoutResult(int value) {
        this.value = value;
    }

    /**
     * @return the priority the outcome stands for
     */
    public int toInt() {
        return value;
    }
}
