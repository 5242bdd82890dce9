package com.tellenix.glservice.logging;

import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;

/**
 * Licensing log events about feature slices.
 */
public enum SliceLogEvent {
    /** A slice was changed and saved. */
    SLICE_CHANGED;

    private static final FormatLogger logger = FormatLogger.getLogger(SliceLogEvent.class);

    /**
     * Writes the event as a LICENSING message: the text followed by the slice's description.
     *
     * @param slice   the slice the event is about
     * @param message text of the message
     */
    public void log(GlsFeatureSlice slice, String message) {
        logger.fmtLicensing(() -> message + LogFormatter.format(slice));
    }
}
