package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.types.FilterField;

/**
 * One condition of a client query: the field compared and the value it must have.
 */
public interface ClientCriteria {

    FilterField getField();

    String getValue();
}
