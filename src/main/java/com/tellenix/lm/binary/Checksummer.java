package com.tellenix.lm.binary;

/**
 * A running checksum over the octets appended to it.
 */
public interface Checksummer {

    int getSum();

    void append(int octet);
}
