/*
 * Holds one cache entry's mutable fields, which start as an empty path, zero progress, not
 * downloaded and state NONE.
 */
package com.mivorio.dev137436.app255822;

/**
 * One entry of the audio cache: where the file of a URL is stored, whether it is downloaded, its
 * playback or download progress and its state.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path = "";
    public int progress;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    /**
     * An item that stands for a URL the cache does not hold.
     */
    public static CacheItem empty() {
        // A fresh item with those defaults, so callers get a non-null value for a URL that has no
        // entry.
        return new CacheItem();
    }
}
