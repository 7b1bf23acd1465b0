/*
 * Null-safe equality, used by Playlist to compare ids; equal(null, null) is true, equal("a", null)
 * and equal(null, "a") are false.
 */
package com.mivorio.dev137436.app255822;

/**
 * Null-safe comparison.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or the first equals the second.
     */
    public static boolean equal(Object first, Object second) {
        return first == second || (first != null && first.equals(second));
    }
}
