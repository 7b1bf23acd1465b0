/*
 * Keeps per-URL download records in insertion order and writes them in one binary format, used
 * both for the cache file and for parcels. Getters never add entries: a URL that is not held
 * answers from CacheItem.empty(). Setters create the entry first, and only setStatus tells the
 * listener. The listener is never written out, so a map that is read back or unparcelled has none
 * until setListener runs again.
 */
package com.mivorio.dev137436.app255822;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from URL to CacheItem. It travels in intents as a Parcelable and is
 * written to and read from the cache file by AudioCacheSaver and AudioCacheLoader. Setters add
 * the item when the URL is not held yet.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A LinkedHashMap keeps insertion order, so writeTo writes entries in the order their URLs
     * were first set, and a round trip keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Only setStatus calls it; while it is null, no one is told of changes.
     */
    private CacheStore.CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Reads a map written by writeTo.
     */
    public AudioCacheMap(DataInputStream in) throws IOException {
        // The count comes first, and a count of zero or less reads no entries. Each entry is then
        // read in the field order writeTo uses: URL, path, progress, downloaded flag, state name.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String url = in.readUTF();
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a name that no CacheState has;
            // AudioCacheLoader catches it.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            // If the stream repeats a URL, the later entry replaces the earlier one.
            this.items.put(url, item);
        }
    }

    /**
     * Writes an int count, then for each entry the UTF key and path, an int progress, a boolean
     * and the state's enum name. writeUTF needs non-null strings, so every item written must have
     * a path and a state.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeInt(entry.getValue().progress);
            out.writeBoolean(entry.getValue().downloaded);
            out.writeUTF(entry.getValue().state.name());
        }
    }

    /**
     * Get-or-create: unlike getCacheItem, this puts a new CacheItem in the map, so a setter's
     * change is kept.
     */
    private CacheItem item(String item) {
        CacheItem cacheItem = this.items.get(item);
        if (cacheItem == null) {
            cacheItem = new CacheItem();
            this.items.put(item, cacheItem);
        }
        return cacheItem;
    }

    @Override
    public boolean contains(String item) {
        return this.items.containsKey(item);
    }

    @Override
    public boolean isCached(String item) {
        // For a URL that is not in the map, these getters read the shared empty item, so they
        // return its defaults and add nothing.
        return getCacheItem(item).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String item) {
        return getCacheItem(item).state;
    }

    @Override
    public String getFilePath(String item) {
        return getCacheItem(item).path;
    }

    @Override
    public String getFileName(String item) {
        // Takes the last path segment, so a path ending in /audio/song.mp3 gives song.mp3.
        return new File(getFilePath(item)).getName();
    }

    /**
     * The app's cache folder on external storage.
     */
    @Override
    public String getCacheDirPath() {
        // The folder is built by hand from the external storage root and this class's package
        // name, giving .../Android/data/com.mivorio.dev137436.app255822/cache/audio.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    @Override
    public CacheItem getCacheItem(String item) {
        CacheItem cacheItem = this.items.get(item);
        return cacheItem != null ? cacheItem : CacheItem.empty();
    }

    /**
     * The file keeps the name the URL gives, so a cached copy has the same base name as its
     * source.
     */
    @Override
    public String generatePath(String item) {
        return new File(getCacheDirPath(), URLUtil.guessFileName(item, null, null)).getAbsolutePath();
    }

    @Override
    public void setListener(CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String item, int progress) {
        // Changes the progress without telling the listener; only setStatus tells it.
        item(item).progress = progress;
    }

    @Override
    public void setItemStatus(String item, int progress, CacheItem.CacheState status) {
        // Progress is set before the status, so a listener that reads the item in onStatusChanged
        // sees the new progress.
        item(item).progress = progress;
        setStatus(item, status);
    }

    @Override
    public void setStatus(String item, CacheItem.CacheState status) {
        item(item).state = status;
        // The listener is told on every call, even when the status has not changed.
        if (this.listener != null) {
            this.listener.onStatusChanged(item, status);
        }
    }

    @Override
    public void setPath(String item, String path) {
        item(item).path = path;
    }

    @Override
    public void setDownloaded(String item, boolean downloaded) {
        item(item).downloaded = downloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Travels as the bytes writeTo gives, so the parcel and the cache file share one format.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole map is first written to a byte array, then sent as one length-prefixed byte
        // array that createFromParcel reads back with createByteArray.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream does not fail on I/O, so the checked IOException
            // is wrapped in an unchecked one instead of being declared.
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // A failed read comes out as IllegalStateException, because a Creator cannot throw
                // checked exceptions.
                return new AudioCacheMap(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
