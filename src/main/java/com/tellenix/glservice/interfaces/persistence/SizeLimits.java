package com.tellenix.glservice.interfaces.persistence;

/**
 * Size limits used by the persistence layer
 */
public interface SizeLimits {

    int maxFieldLength = 255;
    int maxValueLength = 255;
    int maxCount = 64;
    int maxSlots = 255;
    int maxEntries = 255;
    int batchSize = 64;
    int pageSize = 64;
    int timeoutSeconds = 300;
    int bufferSize = 7 * 1024;
}
