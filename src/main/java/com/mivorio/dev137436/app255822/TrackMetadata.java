/*
 * A plain mutable holder; TrackInfoMetadataCallback copies its three strings into the activity as
 * they are.
 */
package com.mivorio.dev137436.app255822;

/**
 * Tags of a track shown in the track info dialog.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
