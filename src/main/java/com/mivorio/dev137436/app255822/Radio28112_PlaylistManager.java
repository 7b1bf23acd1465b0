/*
 * Runs playlist work off the main thread as an IntentService. LOAD reads a playlist file from app
 * storage and checks its age, EXPAND rebuilds the current playlist with tracks from string-array
 * resources, and SAVE writes a playlist to a private file. Each step records progress with
 * setStatus, which keeps the status both in a field and under the STATUS key of a private
 * preferences file, so the static queries can read it from other components. Results go out as
 * broadcasts, and a loaded or expanded playlist is placed in a static field before its broadcast
 * is sent. A CANCEL intent is caught in onStartCommand on the main thread, which sets flags the
 * worker checks once its load or expansion returns.
 */
package com.mivorio.dev137436.app255822;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio28112_PlaylistManager extends IntentService {
    /**
     * Shared by the whole process and outlives any one service instance; replaced only after a
     * successful load or expansion, or through setPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel running work.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Last status set in this instance; error and not-loaded broadcasts take their STATUS extra
     * from it.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Radio28112_PlaylistManager() {
        super("Radio28112_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only for a file that reads fully and is fresh enough, otherwise null. A
     * cancelled or FAILED read that throws nothing leaves the status as the caller set it,
     * LOADING.
     */
    private Playlist loadPlaylist(String pathName, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before reading starts so a CANCEL can mark it cancelled mid-read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the read, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                playlistFile.read(this, pathName);
                if (!(playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)) {
                    long age = now - playlistFile.lastModified;
                    // A max age of zero or less turns off the age check. With one day (24 h), a
                    // file modified 2 h ago is accepted. A file dated in the future has a negative
                    // age and counts as STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistLoadStatus.FRESH);
                    } else {
                        setStatus(PlaylistLoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistLoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it can describe work from an earlier service instance or
     * process. It returns UNKNOWN when the key is absent, and a stored name that is no
     * PlaylistLoadStatus constant makes valueOf throw.
     */
    static PlaylistLoadStatus getStatus(ContextWrapper context) {
        PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String savedStatus = sp.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name());
            status = PlaylistLoadStatus.valueOf(savedStatus);
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistLoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = getStatus(context);
        return (status == PlaylistLoadStatus.LOADING) || (status == PlaylistLoadStatus.EXPANDING);
    }

    /**
     * True while a load or expansion runs in this process: its broadcast will hand the screen the
     * playlist, so the screen need not start another. A status left by a process that died
     * mid-work is not enough, as no broadcast will follow; that process's playlist went with it.
     */
    static boolean hasPlaylist(ContextWrapper context) {
        return currentPlaylist != null && isLoadingOrExpanding(context);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = getStatus(context);
        return (status == PlaylistLoadStatus.SAVING) || (status == PlaylistLoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The worker may still be running when the service is destroyed, so pending work is told to
     * stop. A file being written is not marked cancelled while the status is SAVING, which lets a
     * save finish.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistLoadStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING || playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.PENDING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistLoadStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result: a playlist that did load is dropped and
                    // not stored.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            // The status here is the FRESH that loadPlaylist set.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that
                            // call getPlaylist see the new one.
                            currentPlaylist = p;
                            broadcastIntent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            // Signal that the playlist could not be loaded
                            Intent broadcastIntent = new Intent();
                            // The STATUS extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING for a read that failed without an exception.
                            broadcastIntent.setAction("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty filename counts as a load error, and the ERROR broadcast
                    // carries the filename only when it is non-null.
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion starts from the current static playlist, passes its id, title, author,
                // image, description and category to a PlaylistBuilder, and takes the tracks from
                // four string arrays.
                setStatus(PlaylistLoadStatus.EXPANDING);
                Playlist p = Radio28112_PlaylistManager.getPlaylist();
                if (p != null) {
                    String playlistId = p.id;
                    // Each of the four resource ids defaults to 0, which names no resource, so
                    // getStringArray throws Resources.NotFoundException unless every id extra is
                    // set.
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResourceId = intent.getIntExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descrResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                playlistExpander.author = p.author;
                                playlistExpander.imageUrl = p.imageUrl;
                                playlistExpander.description = p.description;
                                playlistExpander.category = p.category;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled mid-build wins over any playlist it returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistLoadStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        sendBroadcast(broadcastIntent);
                        // The save follows the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistLoadStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, while onHandleIntent handles queued
     * intents one at a time on the worker, so cancellation is done here to reach work already
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Never cleared in this instance, so any LOAD or EXPAND it handles afterwards is
            // reported as cancelled.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still goes to the queue, where onHandleIntent does nothing more with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the playlist to an app-private file, replacing any old contents, and broadcasts
     * PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or any IOException
     * ends at ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null && filename != null && !"".equals(filename))) {
            setStatus(PlaylistLoadStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
                try {
                    DataOutputStream stream = null;
                    try {
                        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistFile.writeTo(stream);
                        playlistFile.state = Playlist.PlaylistFile.FileState.COMPLETED;
                    } catch (IOException e) {
                        playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        // Rethrown so the outer catch skips the success steps and falls through to
                        // ERROR_SAVING.
                        throw e;
                    } finally {
                        if (stream != null) {
                            try {
                                // The nested finally closes the stream even when flush throws.
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }
                    setStatus(PlaylistLoadStatus.SAVED);
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(saveIntent);
                    // Returning here keeps the error steps below for failures only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistLoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows and
     * getStatus in other components sees it.
     */
    private void setStatus(PlaylistLoadStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so setStatus must be called first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Signal the status as an error
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
}
