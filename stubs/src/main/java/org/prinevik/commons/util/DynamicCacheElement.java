// Stand-in for the platform core's cache element that lives for its own duration.
package org.prinevik.commons.util;

public class DynamicCacheElement {

    private final Object value;
    private final long expiry;

    /** Keeps the value for the given seconds. */
    public DynamicCacheElement(Object value, long durationInSeconds) {
        this.value = value;
        this.expiry = System.currentTimeMillis() + durationInSeconds * 1000;
    }

    /** The value while it lives, else null. */
    public Object getValue() {
        return System.currentTimeMillis() < expiry ? value : null;
    }
}
