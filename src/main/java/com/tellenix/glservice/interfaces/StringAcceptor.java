/*
 * A single-method callback that receives one string and returns nothing.
 */
package com.tellenix.glservice.interfaces;

public interface StringAcceptor {
    void accept(String string);
}
