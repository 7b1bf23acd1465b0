/*
 * Keeps a list of AudioItems with a current index and moves through it by the repeat and shuffle
 * modes. A PlaylistBuilder gathers fields and tracks, from resource arrays or from a PlaylistFile
 * read, and build hands them to the private constructor, which fixes the starting index.
 * PlaylistFile.writeTo writes the same fields as JSON in the layout read expects, so a field added
 * here must be added to both. advance and previous change only currentIndex, while the shuffle
 * history in shufflePlayed carries over between calls.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * An ordered list of tracks with a current track, repeat and shuffle modes and the details of the
 * screen it belongs to. PlaylistBuilder builds one, PlaylistFile saves and reads one.
 */
public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum UpdateMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * MANUAL is the user asking for the next track, COMPLETION is the current track ending.
     */
    public enum AdvanceSource {
        MANUAL,
        COMPLETION
    }

    /**
     * Shared by all playlists and created lazily by initialize; advance calls initialize itself
     * before a shuffle pick, so it is never used unset.
     */
    private static Random random;

    String id;
    String name;
    String title;
    String className;
    /** The assets folder that holds the playlist's asset files. */
    String folder;
    String author;
    String imageUrl;
    String description;
    String category;
    UpdateMode updateMode;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    long createdMillis;
    long expirationMillis;
    /**
     * May be null, which every reader treats as an empty list through size().
     */
    List<AudioItem> items;
    /**
     * Not written by PlaylistFile, so a read playlist always starts Stopped.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no track; otherwise the constructor, setCurrentIndex and the moves keep it within 0
     * to size() - 1.
     */
    private int currentIndex;
    /** Tracks already reached in shuffle mode since the last pass over the whole list. */
    private final Set<Integer> shufflePlayed = new HashSet<>();

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        title = builder.title;
        className = builder.className;
        folder = builder.folder;
        author = builder.author;
        imageUrl = builder.imageUrl;
        description = builder.description;
        category = builder.category;
        updateMode = builder.updateMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        createdMillis = builder.timestamp;
        expirationMillis = builder.expirationMillis;
        items = builder.items;
        // A new list starts on its first track, a read one on the track it was saved with.
        currentIndex = isValidIndex(builder.currentIndex) ? builder.currentIndex : (size() > 0 ? 0 : -1);
    }

    /**
     * The playlist a PlaylistFile has read.
     */
    Playlist(PlaylistFile file, Context context) {
        // Takes the builder that a completed PlaylistFile.read stored; the context is not used.
        this(file.builder);
    }

    /**
     * Sets up what all playlists share: the random source of shuffle mode.
     */
    static synchronized void initialize() {
        // Synchronized so two threads cannot both create the shared Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the screen has saved its playlist: a screen saves under its own simple class name,
     * as Radio28112 does in "Radio28112_playlist.json".
     */
    static boolean hasSaved(Context context) {
        // Checks for the file under the app's files directory named from the context's runtime
        // class, e.g. a screen class Foo looks for "Foo_playlist.json"; the file is neither opened
        // nor parsed.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * True when the index names a track that is there to be played.
     */
    boolean isAvailable(int index) {
        // Also false when the list holds a null entry at that index.
        return getItem(index) != null;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        // The track's fileName is what serves as its URI.
        return item == null ? null : item.fileName;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Indexes outside the list are ignored, except -1 for "no track".
     */
    void setCurrentIndex(int index) {
        // Example: with three tracks, 2 and -1 are taken while 3 and -2 leave the index as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two playlists match when they are the same list of stations, whatever version of it each
     * holds: same id.
     */
    boolean matches(Playlist other) {
        // Only the ids count, so two playlists with null ids match too.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the track that comes next by the modes. A completed track repeats under ONE_TRACK;
     * the list starts over only under ALL_TRACKS. Shuffle picks at random among the tracks not yet
     * reached in this pass.
     *
     * @return Whether there is a next track; when false the current index is unchanged.
     */
    boolean advance(AdvanceSource source) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // Only a completed track repeats; a MANUAL advance under ONE_TRACK moves on, and at the
        // end of the list it stops because startOver is false.
        if (source == AdvanceSource.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        boolean startOver = (repeatMode == RepeatMode.ALL_TRACKS);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            initialize();
            // The track being left joins the history first, so it cannot be picked again in this
            // pass; a current index of -1 is added too but matches no track.
            shufflePlayed.add(currentIndex);
            List<Integer> unplayed = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                if (!shufflePlayed.contains(i)) {
                    unplayed.add(i);
                }
            }
            // Example with three tracks under ALL_TRACKS: from 0 the pick comes from 1 and 2, say
            // 2, then from 1 alone; leaving 1 finds none left, so the history is cleared and the
            // next pick is 0 or 2.
            if (unplayed.isEmpty()) {
                if (!startOver) {
                    return false;
                }
                // A new pass: any track but the current one, or the only track again.
                shufflePlayed.clear();
                for (int i = 0; i < count; i++) {
                    if (i != currentIndex || count == 1) {
                        unplayed.add(i);
                    }
                }
            }
            // The new track joins the history only when the next advance leaves it.
            currentIndex = unplayed.get(random.nextInt(unplayed.size()));
            return true;
        }
        // Sequential: -1 moves to 0; with three tracks, leaving 2 ends the list, giving false
        // under OFF or ONE_TRACK and 0 under ALL_TRACKS.
        int next = currentIndex + 1;
        if (next >= count) {
            if (!startOver) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves back one track; from the first track only under ALL_TRACKS, to the last.
     *
     * @return Whether the index moved.
     */
    boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        // Example with three tracks: 2 goes to 1; 0 or -1 stays and returns false unless
        // ALL_TRACKS, which goes to 2. The shuffle history is not consulted, so this always steps
        // back in list order.
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = count - 1;
        }
        currentIndex = previous;
        return true;
    }

    /**
     * Collects a playlist's fields and tracks; build() makes the playlist. The tracks can come from
     * the four resource arrays through addTracks, which another thread may stop with cancel().
     */
    public static class PlaylistBuilder {
        public enum BuilderState {
            INITIAL,
            PENDING,
            RUNNING,
            COMPLETE,
            CANCELLED
        }

        /**
         * Volatile so a state written by the thread calling cancel is seen by the thread running
         * addTracks.
         */
        volatile BuilderState state = BuilderState.INITIAL;
        private volatile boolean cancelled;
        String id;
        String name;
        String title;
        String className;
        String folder;
        String author;
        String imageUrl;
        String description;
        String category;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        long timestamp;
        long expirationMillis;
        /**
         * -1 lets the Playlist constructor choose the start index; read sets the saved one.
         */
        int currentIndex = -1;
        List<AudioItem> items;

        /**
         * A playlist of the given screen, whose asset files lie in the folder named after it.
         */
        PlaylistBuilder(Context context) {
            // Only the folder is set; id, title and the rest stay null until assigned.
            folder = context.getClass().getSimpleName();
        }

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the four arrays, which must all be there with equal lengths
         * (otherwise none is added). Each type must be the name of an AudioItem.TrackType.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            // The timestamp is taken on every call, so several calls leave the time of the last;
            // state and timestamp change even when the arrays are then rejected.
            state = BuilderState.RUNNING;
            timestamp = System.currentTimeMillis();
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                // A second call appends to the tracks already gathered rather than replacing them.
                if (items == null) {
                    items = new ArrayList<>(files.length);
                }
                // A cancel stops the loop between tracks, keeping the ones already added.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.fileName = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a type that names no TrackType,
                    // ending the call with the earlier tracks kept.
                    itemBuilder.type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    items.add(itemBuilder.build());
                }
            }
            return this;
        }

        void cancel() {
            cancelled = true;
            state = BuilderState.CANCELLED;
        }

        boolean isCancelled() {
            // Both are read because addTracks overwrites state with RUNNING after its own check,
            // so a cancel landing between that check and the write would be lost without the
            // separate flag.
            return cancelled || state == BuilderState.CANCELLED;
        }

        /**
         * A cancelled builder still yields a playlist of the tracks added before the cancel; only
         * the state tells the two apart.
         */
        Playlist build() {
            if (!isCancelled()) {
                state = BuilderState.COMPLETE;
            }
            return new Playlist(this);
        }
    }

    /**
     * A playlist saved as one JSON object (its fields, the current index and an "items" array of
     * tracks) in a file under the app's files.
     */
    public static class PlaylistFile {
        public enum FileState {
            INITIAL,
            LOADING,
            SAVING,
            COMPLETED,
            CANCELLED,
            FAILED
        }

        /**
         * read checks it after each buffer, so setting CANCELLED from another thread stops a read;
         * the buffer read just before the check is dropped.
         */
        volatile FileState state = FileState.INITIAL;
        /** When the file read was last written, in milliseconds since the epoch. */
        long lastModified;
        /**
         * playlist is what writeTo writes and is set only by the writing constructor; builder is
         * set only when read completes.
         */
        private Playlist playlist;
        private PlaylistBuilder builder;

        PlaylistFile() {
        }

        /**
         * A file to write the playlist to.
         */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named file from the app's files.
         *
         * @throws java.io.FileNotFoundException When there is no such file.
         * @throws IOException When it cannot be read or is no playlist.
         */
        void read(Context context, String fileName) throws IOException {
            state = FileState.LOADING;
            // Taken before the file is opened; File.lastModified gives 0 for a missing file, and
            // openFileInput then throws FileNotFoundException.
            lastModified = context.getFileStreamPath(fileName).lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancelled read returns without parsing, leaving builder unset and the state
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, the encoding writeTo uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                PlaylistBuilder read = new PlaylistBuilder(getString(json, "id"), getString(json, "title"));
                read.name = getString(json, "name");
                read.className = getString(json, "className");
                read.folder = getString(json, "folder");
                read.author = getString(json, "author");
                read.imageUrl = getString(json, "imageUrl");
                read.description = getString(json, "description");
                read.category = getString(json, "category");
                // A missing mode is kept as null rather than the builder's defaults; a name that
                // is no constant throws IllegalArgumentException, caught below.
                read.updateMode = json.isNull("updateMode") ? null : UpdateMode.valueOf(json.getString("updateMode"));
                read.shuffleMode = json.isNull("shuffleMode") ? null : ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = json.isNull("repeatMode") ? null : RepeatMode.valueOf(json.getString("repeatMode"));
                // These three numbers are required: a missing key throws JSONException and the
                // read fails.
                read.timestamp = json.getLong("createdMillis");
                read.expirationMillis = json.getLong("expirationMillis");
                read.currentIndex = json.getInt("currentIndex");
                // No items array gives a null list, read back as an empty playlist.
                JSONArray array = json.optJSONArray("items");
                if (array != null) {
                    read.items = new ArrayList<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject itemJson = array.getJSONObject(i);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.fileName = getString(itemJson, "fileName");
                        itemBuilder.title = getString(itemJson, "title");
                        itemBuilder.description = getString(itemJson, "description");
                        itemBuilder.artist = getString(itemJson, "artist");
                        itemBuilder.album = getString(itemJson, "album");
                        itemBuilder.year = getString(itemJson, "year");
                        itemBuilder.type = AudioItem.TrackType.valueOf(itemJson.getString("type"));
                        read.items.add(itemBuilder.build());
                    }
                }
                builder = read;
                state = FileState.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            }
        }

        /**
         * Writes the UTF-8 JSON text to the stream without closing it; the caller owns the stream.
         */
        void writeTo(DataOutputStream stream) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("className", playlist.className);
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                // A null mode puts null, which leaves the key out, and read turns the missing key
                // back into null.
                json.put("updateMode", playlist.updateMode == null ? null : playlist.updateMode.name());
                json.put("shuffleMode", playlist.shuffleMode == null ? null : playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode == null ? null : playlist.repeatMode.name());
                json.put("createdMillis", playlist.createdMillis);
                json.put("expirationMillis", playlist.expirationMillis);
                json.put("currentIndex", playlist.getCurrentIndex());
                // A null track list writes no items key, which read turns back into a null list.
                if (playlist.items != null) {
                    JSONArray array = new JSONArray();
                    for (AudioItem item : playlist.items) {
                        JSONObject itemJson = new JSONObject();
                        itemJson.put("fileName", item.fileName);
                        itemJson.put("title", item.title);
                        itemJson.put("description", item.description);
                        itemJson.put("artist", item.artist);
                        itemJson.put("album", item.album);
                        itemJson.put("year", item.year);
                        itemJson.put("type", item.type.name());
                        array.put(itemJson);
                    }
                    json.put("items", array);
                }
                stream.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * A missing key stands for null (JSONObject drops keys put with null).
         */
        private static String getString(JSONObject json, String key) throws JSONException {
            // isNull is also true for an explicit JSON null value, while getString alone would
            // throw on a missing key.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
