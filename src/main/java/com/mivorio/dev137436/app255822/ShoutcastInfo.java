/*
 * Holds the seven values of a status line as immutable fields. ShoutcastInfoTask builds one for
 * each page it parses, and returns the shared empty instance when the server cannot be read.
 */
package com.mivorio.dev137436.app255822;

/**
 * One SHOUTcast status line. empty() stands for "no stream info" and is compared by identity.
 */
public class ShoutcastInfo {
    /**
     * Every empty() call returns this one object. A separately built all-zero info is a different
     * object and does not count as empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String description;

    public ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song title the stream is playing, or an empty string.
     */
    public String getDescription() {
        return description;
    }
}
