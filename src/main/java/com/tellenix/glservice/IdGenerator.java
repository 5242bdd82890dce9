package com.tellenix.glservice;

import java.util.UUID;

/**
 * Makes the ids of new server instances.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    /**
     * @return a new, unique id
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
