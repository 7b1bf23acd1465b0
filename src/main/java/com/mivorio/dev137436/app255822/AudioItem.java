/*
 * The Builder fills the package-visible fields and build copies them into a new item, with the
 * type defaulting to FILE. Items travel between the service and its clients as Parcelables: the
 * seven fields are written in a fixed order, and CREATOR reads them back in that same order.
 * equals and hashCode cover all seven fields, while isSameTrack compares only the file name.
 */
package com.mivorio.dev137436.app255822;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream or an audio file, either an asset under the playlist's
 * folder (a plain file name) or a remote file (an http or https URL).
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        STREAM,
        FILE;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Built with every string null and type FILE; empty() hands out this one instance.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.fileName = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            // The type travels as its enum name and is turned back into the enum with valueOf.
            builder.type = TrackType.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Package-visible, so the service reads these fields directly; fileName is either a plain
     * asset name or a URL.
     */
    String fileName;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType type;

    public static class Builder {
        String fileName;
        String title;
        String description;
        String artist;
        String album;
        String year;
        /**
         * Stays FILE unless the caller sets STREAM.
         */
        TrackType type = TrackType.FILE;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.fileName = fileName;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.type = type;
            return item;
        }
    }

    /**
     * The one shared item that stands for "no track".
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The last path segment of a file name or URL, so "http://host/a/song.mp3" and
     * "/sdcard/cache/song.mp3" both give "song.mp3".
     */
    static String baseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no slash, so the whole string comes back, and
        // "song.mp3" stays "song.mp3".
        return fileName.substring(fileName.lastIndexOf('/') + 1);
    }

    /**
     * True when both items name the same file (or are the same object).
     */
    static boolean isSameTrack(AudioItem first, AudioItem second) {
        // Two different objects match only when the first has a non-empty file name equal to the
        // second's. Null or empty names never match, unless both arguments are the same object,
        // and titles and other fields are ignored.
        return first == second || (first != null && second != null && first.hasFileName() && first.fileName.equals(second.fileName));
    }

    boolean hasFileName() {
        return fileName != null && fileName.length() > 0;
    }

    /**
     * A file with no URL scheme lives in the app's assets, under the playlist's folder.
     */
    boolean isAsset() {
        return hasFileName() && !fileName.contains("://");
    }

    boolean isDownloadable() {
        // Only http and https URLs count; other schemes are neither assets nor downloadable.
        return hasFileName() && (fileName.startsWith("http://") || fileName.startsWith("https://"));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // All seven fields take part, the same ones hashCode hashes, so equal items get equal
        // hashes.
        return ObjectUtils.equal(fileName, item.fileName) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year) && type == item.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { fileName, title, description, artist, album, year, type });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(fileName);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // This write order must stay the same as the read order in CREATOR.
        out.writeString(type.name());
    }
}
