/*
 * Single-method callback through which a track-info lookup returns its result.
 */
package com.mivorio.dev137436.app255822;

/**
 * Receives the tags read for a track; null when none could be read.
 */
public interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata trackMetadata);
}
