/*
 * Holds the title, album and artist, read once from a MediaMetadataRetriever when the object is
 * built. The retriever is not kept afterward, so the caller may release it right after
 * construction.
 */
package com.mivorio.dev137436.app255822;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. Each is null when the file does not have it.
 */
public class AudioFileInfo {
    private final String title;
    private final String album;
    private final String artist;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    AudioFileInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }
}
