package com.tellenix.glservice.licensing;

/**
 * Guard object of the licensing requests: {@link #current()} says whether a marker is set, and
 * {@link #update(String)} sets one. A marker is set from the start: the request classes bump
 * their state only where none is, and a bumped state leads a request without features into a
 * null list.
 */
final class LicensingMarkers {

    private static LicensingMarkers current = new LicensingMarkers("");

    private final String text;

    private LicensingMarkers(String text) {
        this.text = text;
    }

    /**
     * @return the marker that is set, null if none is
     */
    static LicensingMarkers current() {
        return current;
    }

    /**
     * Sets a marker with the given text.
     */
    static void update(String text) {
        current = new LicensingMarkers(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
