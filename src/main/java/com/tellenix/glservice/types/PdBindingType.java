package com.tellenix.glservice.types;

/**
 * The kinds of server binding information kept in the binding table. The table keeps the kind
 * by ordinal (column {@code binding_type}); {@link #getValue()} is the number under which the
 * binding collector is asked for a kind.
 */
public enum PdBindingType {

    /** The marker binding stored when the collector returns no binding at all. */
    FLX_BINDING_INIT(0),

    /** The bindings of the machine the server runs on. */
    FLX_PRODUCER_BINDING(1);

    private final int value;

    PdBindingType(int value) {
        this.value = value;
    }

    /**
     * @return the number of this kind
     */
    public int getValue() {
        return value;
    }
}
