package com.tellenix.glservice;

import com.tellenix.glservice.entities.BaseEntity;

/**
 * Holds the entity array the client specifications check before they add a criterion; it
 * stays null until set.
 */
final class EntityRegistry2 {

    private static BaseEntity[] entities;

    private EntityRegistry2() {
    }

    static BaseEntity[] getEntities() {
        return entities;
    }

    static void setEntities(BaseEntity[] value) {
        entities = value;
    }
}
