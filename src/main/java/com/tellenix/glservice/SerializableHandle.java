/*
 * Serializable holder of a Token, with a getter, a setter and a fluent withToken variant.
 */
package com.tellenix.glservice;

import java.io.Serializable;

public interface SerializableHandle extends Serializable {
    Token getToken();
    void setToken(Token token);
    SerializableHandle withToken(Token token);
}
