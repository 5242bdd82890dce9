/*
 * Holds integer size limits as interface constants, which any class can read directly or take in
 * by implementing the interface.
 */
package com.tellenix.glservice.interfaces.persistence;

/**
 * PersistenceLimits defines size limits used by the persistence layer.
 */
public interface PersistenceLimits {

    public static final int MAX_BYTE_A = 0xFF;

    public static final int MAX_BYTE_B = 0xFF;

    public static final int SHORT_LIMIT_C = 0x40;

    public static final int MAX_BYTE_D = 0xFF;

    public static final int MAX_BYTE_E = 0xFF;

    public static final int SHORT_LIMIT_F = 0x40;

    public static final int SHORT_LIMIT_G = 0x40;

    /**
     * 0x12C is 300 and 0x1C00 is 7168.
     */
    public static final int CHUNK_LIMIT_H = 0x12C;

    public static final int BUFFER_LIMIT_I = 0x1C00;
}
