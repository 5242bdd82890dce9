/*
 * Builds an array, once at class load, that maps six LogKey ordinals to fixed case numbers 1 to 6,
 * and every other key keeps 0.
 */
package com.tellenix.glservice.logging;

/**
 * Switch table of LogKey ordinals.
 */
class LogKeyOrdinals {
    static final int[] ordinals;
    static {
        // Sized to the current constant count, so any LogKey ordinal is a valid index.
        ordinals = new int[LogKey.values().length];
        try {
            // A constant that is absent at runtime throws NoSuchFieldError, which is ignored, so
            // its slot stays 0.
            ordinals[LogKey.SYNC.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
            // ignore
        }
        try {
            ordinals[LogKey.ELAPSED.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
            // ignore
        }
        try {
            ordinals[LogKey.SESSIONID.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
            // ignore
        }
        try {
            ordinals[LogKey.RETRY.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
            // ignore
        }
        try {
            ordinals[LogKey.PREVIEW.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
            // ignore
        }
        try {
            ordinals[LogKey.PASSTHROUGH.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {
            // ignore
        }
    }
}
