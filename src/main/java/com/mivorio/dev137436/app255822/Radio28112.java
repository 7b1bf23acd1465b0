/*
 * Hosts one radio playlist: it builds or requests the playlist, shows it in a RecyclerView, and
 * drives playback through the bound AudioService. Radio28112_PlaylistManager loads, expands and
 * saves the playlist through intents and answers with broadcasts, while AudioCacheService tracks
 * each track's download and play state. onCreate builds a playlist from resource arrays or asks
 * the manager for a saved one, onStart binds both services and registers three receivers, and
 * onStop saves, unbinds and unregisters them again. The playlist, audioService and cacheService
 * fields are shared by the click handlers, receivers, service connections and the background
 * LoadStatusTask. Setting a track as a system sound and showing track info run as multi-step flows
 * that keep their pending state in fields between the callbacks.
 */
package com.mivorio.dev137436.app255822;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The adapter calls back into this activity: onTrackSelected when a row is tapped and
 * onCreateTrackContextMenu when a row's context menu is built. The same instance also handles
 * clicks for every control button.
 */
public class Radio28112 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextListener {
    /**
     * These values serve as menu group ids. Each menu item's own id carries the track index, and
     * onContextItemSelected switches on the group. The first three also serve as permission
     * request codes, so onRequestPermissionsResult can tell which sound type was being set.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_NO_AUTOPLAY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They form a separate
     * namespace from the context-menu groups, so sharing a value with one of them has no effect.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it and then
     * resumes the pending sound request. It must differ from the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Stays -1 until setupUi resolves it through ThemeHelper. It is then passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int themeId = -1;
    private static final String PLAY_ACTION = "com.mivorio.dev137436.app255822.audio.action.START";
    /**
     * PLAYER_STATE_KEY, LIST_INDEX_KEY and CURRENT_TRACK_KEY go into this activity's own
     * preferences in savePlaybackState. refreshPlaylistView reads LIST_INDEX_KEY back to restore
     * the scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * The same file name goes to the playlist manager for load, expand and save, so all three act
     * on one stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio28112_playlist.json";
    /**
     * Identifier given to every playlist this activity builds, both the initial one and the
     * template sent for expansion.
     */
    private static final String PLAYLIST_ID = "Radio28112/radio_playlist_255822_137436_28112";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys under which setRepeatMode and setPlaylistMode store the enum name in the shared
     * preferences file.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static boolean defaultsEnabled = true;
    /**
     * When true, the first track starts playing as soon as the playback service connects or
     * refreshPlaylistView runs with a bound service. Both places reset it to false after use, and
     * onCreate starts it as false.
     */
    private boolean refreshPending;
    /**
     * -1 means no sound-setting request is in progress. pendingTrackIndex holds the playlist
     * index of the chosen track.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Created lazily and reused by showToast, so a new message replaces the text of the toast on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Static, so one helper is shared by all instances. isParentReachable asks it whether the
     * "material" feature is enabled.
     */
    private static MivorioActivity.SharedHelper materialHelper = new MivorioActivity.SharedHelper();
    /**
     * Placeholder until applyToolbarColors replaces it with the theme's or an assigned color.
     * accentColor is derived from it there.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Background color for the music controls, set only when onToolbarSwatchReady receives a color
     * other than white.
     */
    private int swatchColor;
    /**
     * Found lazily by resetProgress. onStop sets it to null, and progressUpdater and the position
     * broadcast branch on null so the time text still updates without a seek bar.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found lazily by setTimeText. The blink timer toggles its visibility and stopBlinking makes
     * it visible again.
     */
    private TextView timeCurrentView;
    /**
     * Found lazily by setTrackTitle. playTrackAt and onStop set it to null, and updatePlaybackUi
     * only writes the service's title while it is null, which forces a title refresh after a new
     * track or a restart.
     */
    private TextView trackTitleView;
    /**
     * Last text written to the title view. It is saved and restored across recreation and compared
     * with the no_track string to decide whether the title should be cleared.
     */
    private String statusText;
    /**
     * serviceStarting is raised before bindService so that onStart and playTrackAt do not bind
     * twice while a connection is pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both the context-menu entries and their handlers. With the values given
     * here, only sharing is offered, and the ringtone, notification and alarm paths stay unused
     * unless a flag is changed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * True when a saved playlist exists. It enables saving the playlist on stop and reloading or
     * re-expanding it on restart, and it survives recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set only when the options menu is built with needRefreshAction true, and null otherwise. The
     * progress indicator replaces this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show progress that arrived before the menu existed. onCreateOptionsMenu
     * honors it once refreshMenuItem is available.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * Flipped on every blink tick, so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the field is initialised, on the thread that constructs the activity.
     * showTrackInfo and onPrepareDialog post dialog work through it from async callbacks.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Screen rotation recorded in onCreate from the default display, or -1 if no display was
     * returned.
     */
    private int lastRotation = -1;
    /**
     * Set true when the activity hands back a retained instance across a configuration change, and
     * reset in onPause.
     */
    private boolean retainedInstance;
    /**
     * The list shown in the UI. After binding it may be the very same object the service holds, so
     * changes to its index or modes are seen by both.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    boolean showingTrackInfo;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore listState;
    /**
     * Started each time the cache service connects and cancelled in onStop. Its owner field gives
     * the background work access to this activity's fields.
     */
    private LoadStatusTask cacheSyncTask;
    /**
     * Each receiver is created and registered in onStart and unregistered in onStop. A null field
     * means it is currently not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * pendingItem is the track whose info is being fetched, and pendingTask is the running fetch.
     * They are cleared when the info arrives, the fetch is cancelled, or the activity is
     * destroyed. pendingItem is also saved so the fetch can resume after recreation.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Connects this activity to the playback service. It syncs the UI with the service and decides
     * whether the service should take this activity's playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The code below checks
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Update the UI if we missed any broadcasts because the service wasn't bound
            updatePlaybackUi();
            // If we're paused, continue blinking the time
            if (audioService != null && isPlayingOurPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            // If the service has no playlist or an empty one, it takes ours without auto-start. If
            // it already holds a matching playlist, we adopt the service's instance so the list
            // and the player share one object and its current index. Otherwise the service's
            // playlist is left alone because another list is playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter is switched to the service's instance too, so each row
                        // reflects the state the player updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh that wanted playback to start could not do so without the service.
                // Playback starts here from the first track, and the flag is then cleared.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Connects to the cache service, makes sure our cache file is the one loaded, and then starts
     * LoadStatusTask to reconcile each track's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            AudioCacheService cache = cacheService;
            // Only one cache file is loaded in the service at a time. A different loaded file is
            // saved first and ours is left in pendingFile. If ours is already loaded,
            // pendingFile is cleared. If nothing is loaded, ours is loaded directly.
            String cacheFileName = "Radio28112_cache.dat";
            // Load our cache if necessary
            if (cacheFileName.length() > 0) {
                // If another file is already loaded, save it first and remember which one to load next
                if (cache.loadedFile != null && cache.loadedFile.length() != 0) {
                    // Saving the other file comes first. pendingFile tells the service which file
                    // to load once that save finishes.
                    if (!cacheFileName.equals(cache.loadedFile)) {
                        cache.pendingFile = cacheFileName;
                        cache.startSave(cache.loadedFile);
                    }
                    else {
                        cache.pendingFile = "";
                    }
                }
                else {
                    cache.startLoad(cacheFileName);
                }
            }
            // Runs after every connection, so cache states are rechecked on each start of the
            // activity.
            cacheSyncTask = new LoadStatusTask();
            cacheSyncTask.owner = Radio28112.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // listState is cleared together with the flag. cacheService itself keeps its
            // reference.
            cacheBound = false;
            listState = null;
        }
    };
    /**
     * Each run flips the time text between VISIBLE and INVISIBLE. INVISIBLE keeps its layout
     * space, so the controls do not shift while blinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view may not have been looked up yet, in which case the tick does nothing
            // and blinkVisible is not flipped.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position and shows it in the seek bar and the time text.
     * It reposts itself every 1000 ms only while the service reports playing, so the polling stops
     * by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Update progress bar
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, and the time reads
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // If audio is still playing, update again in a second
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar's message queue. When the seek bar
                        // is null, the time view's queue is used instead.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // If audio is still playing, update again in a second
                    if (audioService.isPlaying()) {
                        // This branch assumes timeCurrentView was found by the setTimeText call
                        // just above. If the layout has no time view, setTimeText leaves it null.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // Class names of parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        // The parent is reachable only when the shared helper reports the "material" feature as
        // enabled.
        return materialHelper.isFeatureEnabled(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Creates a description of the item suitable for use in a share intent.
     * 
     * @param item The item to describe.
     * @return A string describing the item.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. Separators are added only between values that are present, so artist
                // and year alone give "(A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", ";
                            description += album;
                        }
                        if (hasYear) {
                            description += ", ";
                            description += year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", ";
                            description += year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    
                    description += ")";
                }
                
                // The file name is appended after a space whenever the item reports one, even when
                // no metadata was found.
                if (item.hasFileName()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    
                    description += item.fileName;
                }
            }
            else {
                String fileName = item.fileName;
                if (fileName != null && fileName.length() > 0) {
                    description = item.fileName;
                }
                else {
                    description = "";
                }
            }
        }
        
        return getString(R.string.listening_to, description);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, which lets callers pass null to change a mode
        // silently.
        if (message != null && message.length() > 0) {
            // Keep a single Toast instance in this activity and just change the text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(message);
            
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, which may be different objects,
     * and stores the enum name so the choice persists. commit writes synchronously before the
     * toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        // Save user's choice for future reference
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app255822.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist's repeat mode, OFF without a playlist.
     */
    private Playlist.RepeatMode getInitialRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The local and the service playlist are updated separately because the service may hold its
     * own instance. If both are the same object, the second assignment repeats the first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }
        
        // Save user's choice for future reference
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app255822.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, playlistMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist's shuffle mode, else the one the service has saved, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getInitialPlaylistMode() {
        // Preference order: the local playlist's mode, then the service's saved mode, then
        // SEQUENTIAL when neither is available. During onCreate no service is bound yet, so a new
        // playlist built there starts in the local or SEQUENTIAL mode.
        Playlist.ShuffleMode playlistMode = null;
        
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getSavedShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return playlistMode;
    }

    /**
     * The same listener serves both buttons and receives the button constant in its which
     * argument. The cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, buttonClickListener)
            .setNegativeButton(android.R.string.no, buttonClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while running on our playlist. The
     * views are looked up lazily in case they were not found earlier.
     */
    private void updatePlayButtons(boolean running) {
        boolean playing = false;
        // Running alone is not enough: if the service plays another activity's playlist, this
        // screen still shows play.
        if (running && isPlayingOurPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being carried across a configuration change. onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Saves the first fully visible row (or 0 when none is fully visible) together with the
     * playlist's player state and current index. refreshPlaylistView reads the row back to restore
     * the scroll position. Nothing is saved before setupUi has created the layout manager.
     */
    private void savePlaybackState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Save the scroll position and play state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches ours, whether it is playing, paused or stopped.
     * Broadcasts and UI updates use this to ignore other playlists.
     */
    private boolean isPlayingOurPlaylist() {
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes the title, time and buttons from the service, but only for our playlist. While
     * playing, it also starts the one-second progress polling.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                // Update track title
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTitle());
                }

                // Update time
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            // Update play buttons
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Dispatches every control button by view id. Play, pause and stop go to the service as start
     * intents, and previous, next, shuffle and repeat are handled as described in each branch.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Make sure we start looking at our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev137436.app255822.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app255822.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // If the service holds our list, the service moves to the previous track.
                // Otherwise only the local selection moves and the list is redrawn, and nothing
                // starts playing.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    if (recyclerView.getAdapter() != null) {
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio28112.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Works like previous. Without our list in the service, advance is called with
                // MANUAL as its source and only the highlighted row changes.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceSource.MANUAL);

                    if (recyclerView.getAdapter() != null) {
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio28112.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a press turns it to SEQUENTIAL.
                Playlist.ShuffleMode playlistMode = getInitialPlaylistMode();

                // Toggle between on and off
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getInitialRepeatMode();

                // Cycle between off, single, all
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the radio controls into the stub. The inflated id View.NO_ID lets the inflated
     * root keep its own layout id.
     */
    private void setupUi() {
        setToolbarTitle(R.string.Radio28112_activity_title);

        // Insert the radio control buttons
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedLayout = viewStub.inflate();
            // If inflation returns no view, the stub is hidden so no empty space remains.
            if (inflatedLayout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Initialize play, pause, and stop buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // onClick also handles prev, next and the shuffle and repeat indicators
        for (int buttonId : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            if (findViewById(buttonId) != null) {
                findViewById(buttonId).setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the list's own size does not depend on its adapter's content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is resolved only once, and a value already set is kept.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeResId(this);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android M no runtime check exists, and writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so the ringtone option is not blocked.
     * PHONE_TYPE_NONE is the only case reported as no phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        else {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Stores the request first, then asks the user to open the system write-settings screen for
     * this package. onActivityResult resumes from the stored request when the user returns. Any
     * other button or a cancel clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch the settings manager for this app
                                Intent activityIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                activityIntent.setData(Uri.parse("package:com.mivorio.dev137436.app255822"));
                                startActivityForResult(activityIntent, WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // The user said no, clear the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user said no, clear the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Three paths: a rationale dialog followed by the permission request, a direct permission
     * request, or, when permission is already granted, setting the sound at once. In the two
     * request paths the pending fields stay set until onRequestPermissionsResult answers.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Radio28112.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining why we need the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Uses the field rather than the parameter. Both hold the same
                                    // value unless another request replaced the field while the
                                    // dialog was open.
                                    ActivityCompat.requestPermissions(Radio28112.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                }
                                default:
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // The user said no, clear the pending request
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The user said no, clear the pending request
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio28112.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // Already have the storage permission, now try to set the sound.
            switch (requestCode) {
                // The RingtoneManager type is chosen from the request code.
                case CONTEXT_MENU_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            // The sound was handled synchronously here, so no callback will clear the pending
            // request later.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * type is a RingtoneManager type. The actual copy and assignment happen in
     * SetRingtoneService. Every failed check ends in a long toast instead.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        
        // If external storage isn't mounted, we can't save the file.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }

                if (trackItem != null) {
                    if (trackItem.type.isStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(Radio28112.this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Radio28112.this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the sound type are passed as extras.
                        // The service reports back through RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver receives.
                        Intent intent = new Intent(Radio28112.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app255822.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev137436.app255822.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app255822.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Radio28112.this, message, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(Radio28112.this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Radio28112.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The group id selects the action and the item id is the track index, as set in
     * onCreateTrackContextMenu. An item id of -1 is left to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;
        
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE: {
                    // The sound flow first ensures write-settings access, then storage permission,
                    // and only then calls setAsSound. Each step can pause for user input and
                    // resume through a callback.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_NOTIFICATION, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_ALARM, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    if (shareAllowed) {
                        // The share intent is built only when the item is found, and otherwise a
                        // toast explains why. Items from other groups never reach this code.
                        Intent trackIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String description = describeItem(trackItem);
                                // describeItem returns the formatted listening_to text, so this
                                // fallback only runs if that formatted text itself is empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                trackIntent = new Intent(android.content.Intent.ACTION_SEND);
                                trackIntent.setType("text/plain");
                                trackIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            }
                            else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Radio28112.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(Radio28112.this, message, Toast.LENGTH_LONG).show();
                        }

                        if (trackIntent != null) {
                            startActivity(trackIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_TRACK_INFO: {
                    // Setting pendingItem and showing the waiting dialog is enough:
                    // onPrepareDialog for that dialog starts the metadata fetch for pendingItem.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (trackItem.type.isStream()) {
                                pendingItem = trackItem;
                                showDialog(DIALOG_WAITING_FOR_INFO);
                            }
                            else {
                                pendingItem = trackItem;
                                showDialog(DIALOG_WAITING_FOR_INFO);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_RESET: {
                    // Resets the stored progress to 0. If the service is on our list and the track
                    // is available, it also clears the service's queue with auto-start off.
                    // Without the cache service and without our list in the service, nothing
                    // changes and the list is not redrawn.
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(trackIndex)) {
                            // Let the audio service change the state if necessary, so the progress bar will be reset
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.clearQueue();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            needsUpdate = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            needsUpdate = true;
                        }
                        else {
                            needsUpdate = false;
                        }

                        // Update the list
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {
                            // With a bound cache service the download starts directly, and the
                            // break leaves the switch. Only an unbound service is reached through
                            // the start intent below.
                            if (cacheService != null) {
                                cacheService.download(trackItem.fileName, false, true);
                                break;
                            }
                            // Download the track and automatically start playing it when it's ready
                            Intent intent = new Intent("com.mivorio.dev137436.app255822.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app255822.extra.FROM_URI", trackItem.fileName);
                            intent.putExtra("com.mivorio.dev137436.app255822.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_NO_AUTOPLAY: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {
                            // Same as the download above, but with autoplay false in both the
                            // direct call and the intent.
                            if (cacheService != null) {
                                cacheService.download(trackItem.fileName, false, false);
                                break;
                            }
                            // Download the track but don't play it
                            Intent intent = new Intent("com.mivorio.dev137436.app255822.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app255822.extra.FROM_URI", trackItem.fileName);
                            intent.putExtra("com.mivorio.dev137436.app255822.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            AudioCacheService cache = cacheService;
                            String fileName = trackItem.fileName;
                            if (cache.cache != null && fileName != null && fileName.length() > 0) {
                                CacheItem.CacheState state = cache.cache.getStatus(fileName);
                                // A cancel is sent only for a file whose cache state is
                                // DOWNLOADING. The request goes to FileDownloader through the
                                // cache service's context.
                                if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.mivorio.dev137436.app255822.FileDownloader.action.CANCEL",
                                            null, cache.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.mivorio.dev137436.app255822.extra.FROM_URI", fileName);
                                    cache.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY: {
                    // Play and resume both go through playTrackAt, which restarts the chosen track
                    // through the service's play action.
                    playTrackAt(trackIndex);
                    break;
                }
                case CONTEXT_MENU_RESUME: {
                    playTrackAt(trackIndex);
                    break;
                }
                case CONTEXT_MENU_PAUSE: {
                    // Pause and stop act only when the service holds our list and the track is
                    // available. Otherwise the command would affect another activity's playback.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // A bound cache service deletes the file directly. Otherwise a DELETE
                            // intent starts the service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.fileName);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app255822.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app255822.extra.FROM_URI", trackItem.fileName);
                            startService(intent);
                        }
                    }
                    break;
                }
                default:
                    // Returns right away, so retVal is not used for unknown groups.
                    return super.onContextItemSelected(item);
            }
        }
        else {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * On return from the system settings screen, the pending sound request is resumed if access
     * was granted. If access is still missing, the request is dropped. The superclass always sees
     * the result as well.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Make sure we have write settings permission now that the user has been to the settings activity
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Try to set the sound again
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Clean up
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answers the storage permission request. The track comes from pendingTrackIndex because the
     * callback carries only the request code. The pending fields are cleared afterwards, whether
     * the permission was granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Restores dialog and menu state, then either requests a saved playlist from the manager or
     * builds one from resources. It also sets up volume keys, ads and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupUi();

        /*
         * Instance state
         */
        boolean showTrackInfoPending = false;
        if (savedInstanceState != null) {
            // Restore track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts the same as an open info dialog. Both make the
            // saved playlist load with a zero maximum age.
            if (pendingItem != null) {
                showTrackInfoPending = true;
            }
            else {
                showTrackInfoPending = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // A saved title is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh action item state
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        refreshPending = false;

        // If we don't have a ready-to-use playlist, we need to load or build one
        if (!Radio28112_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.hasSaved(this);
            
            if (playlistExpandable) {
                needRefreshAction = true;
                
                // Ask the playlist manager to load it; if track info was being shown, reload it right away.
                loadPlaylist(!showingTrackInfo && !showTrackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
                
                // When this is complete, we should get a broadcast from the playlist manager and update our UI.
            }
            else {
                // Build the initial playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                builder.state = Playlist.PlaylistBuilder.BuilderState.INITIAL;

                Resources res = getResources();
                String[] trackFiles = res.getStringArray(R.array.Radio28112_track_files);
                String[] trackTitles = res.getStringArray(R.array.Radio28112_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Radio28112_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Radio28112_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuilderState.INITIAL;
                buildItems: {
                    // All four resource arrays must have the same length. Otherwise items stays
                    // null and an empty playlist is built. Each type string must name an
                    // AudioItem.TrackType constant, or valueOf throws IllegalArgumentException.
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
                            && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypes.length) {
                        builder.items = new ArrayList<>(trackFiles.length);
                        int length = trackFiles.length;
                        for (int i = 0; i < length; i++) {
                            if (builder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                                // The labeled break leaves the block before the timestamp is set
                                // and the state is marked COMPLETE.
                                break buildItems;
                            }
                            String fileName = trackFiles[i];
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.fileName = fileName;
                            itemBuilder.title = trackTitles[i];
                            itemBuilder.description = trackDescriptions[i];
                            itemBuilder.type = trackType;
                            AudioItem trackItem = itemBuilder.build();
                            builder.items.add(trackItem);
                        }
                    }
                    // The timestamp and COMPLETE are also set when the arrays did not match.
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuilderState.COMPLETE;
                }

                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getInitialPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
    
                // Update the track list UI from the playlist
                refreshPlaylistView();
            }
        }
        else {
            // After recreation, the restored flags are kept. On a fresh start, they are derived
            // from whether a saved playlist exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSaved(this);
                needRefreshAction = playlistExpandable;
            }
            
            // If an expansion is in progress, show the progress indicator.
            boolean isExpanding = Radio28112_PlaylistManager.isExpanding(this);
            // Shows the indicator, or marks it pending until the menu exists.
            if (isExpanding) {
                showProgressAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach our ads
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored so the rotation at creation is known later.
            lastRotation = display.getRotation();
        }
        
        // applyToolbarColors treats Color.WHITE as "use the theme's toolbar color".
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Plays the audio file or stream for the specified track.
     * 
     * @param trackIndex The index into the playlist of the track.
     */
    private void playTrackAt(int trackIndex) {
        // Make sure we have the right track selected in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(trackIndex);
        }
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            
            // Start playing the selected track
            Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            trackIntent.putExtra("com.mivorio.dev137436.app255822.extra.TRACK_INDEX", trackIndex);
            startService(trackIntent);

            // Update track info
            trackTitleView = null;

            // Bind to the service to receive updates
            if (!serviceBound) {
                // If the service is not bound yet, the play intent doubles as the bind intent.
                // onServiceConnected then updates the UI once the service is connected.
                serviceStarting = true;
                bindService(trackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the receivers. Each step is skipped when it is already
        // done, so repeated starts do not bind or register twice.
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the playback service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(PLAY_ACTION, null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app255822.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag takes the result of bindService, so a failed bind stays false and is
            // retried on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio broadcasts
        if (audioReceiver == null) {
            // Receives state, position, now-playing text, track changes and errors from the
            // player. The receiver ignores them unless our playlist is in the service.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app255822.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app255822.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app255822.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app255822.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app255822.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register for ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app255822.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app255822.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Now that the broadcast receivers are registered, update the UI
        updatePlaybackUi();
    }

    /**
     * Loads the saved playlist.
     * 
     * @param maxAgeMillis The maximum age in milliseconds of a saved playlist that may be used.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.action.LOAD", null, this, Radio28112_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only resource ids and options. The template playlist with id, modes and
     * class name is handed over through the manager's static setPlaylist. The result arrives as
     * PLAYLIST_EXPANDED, and with SAVE_AFTER_EXPANDING the manager also saves it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28112_PlaylistManager.class);

        // Deliver a template playlist that carries the parameters for the expansion
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getInitialPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio28112_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28112_track_files);
        intent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28112_track_titles);
        intent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28112_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28112_track_types);
        intent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showProgressAction();
    }

    /**
     * The playlist is handed over through the manager's static field before the intent starts, so
     * the manager saves the current object, with its modes and index.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.action.SAVE", null, this, Radio28112_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        // Deliver the playlist object
        Radio28112_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onRestart() {
        // Only for playlists backed by a saved file. After an EXPANDED status, expansion runs
        // again. After SAVED, the file is reloaded if it is under a day old.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistLoadStatus status = Radio28112_PlaylistManager.getStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistLoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        // Saves the playlist, cancels the cache sync, unbinds both services and unregisters the
        // receivers. This undoes each step of onStart.
        super.onStop();

        if (playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, so two writes to
            // the same file do not overlap.
            if (!Radio28112_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind the playback service
        if (serviceBound || serviceStarting) {
            // The service is unbound on every stop, a bind still pending included, so
            // onServiceConnected runs again on the next start and resynchronises the UI.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the audio player broadcast receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone set broadcast receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager broadcast receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear the title and seekbar
        trackTitleView = null;
        seekBar = null;
        
        hideProgressAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and play state are written on every pause, so they survive the
        // process being killed while in the background.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Inflates the menu, shows share as an action, and keeps the refresh item only when a saved
     * playlist can be refreshed. A progress request that came before the menu existed is honored
     * here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show optional items if necessary
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
    
            // Start progress indicator if it was requested before the menu was ready
            if (progressPending) {
                showProgressAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
       
        // The superclass overload takes the inflater and a false flag. Its return value is the
        // result of this method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when an item in the options menu gets selected.
     * 
     * @param item The selected item.
     * @return true if the option was handled here or by the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String statusText = "";
                
                // If a track is loaded, get the title from the service, otherwise use the current list item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, title);
                    }
                    
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.hasFileName()) {
                            if (statusText.length() > 0) {
                                statusText += " ";
                            }
                            statusText += trackItem.fileName;
                        }
                    }
                }
                else {
                    // Without a track in the service, the playlist's current item is described
                    // instead, but only when it has a current index.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        
                        statusText = describeItem(currentItem);
                    }
                }
                
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent trackIntent = new Intent(android.content.Intent.ACTION_SEND);
                trackIntent.setType("text/plain");
                trackIntent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
                startActivity(trackIntent);

                retVal = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                retVal = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion replaces the playlist, so
                // refreshPlaylistView can restore it.
                savePlaybackState();
                expandPlaylist();
                retVal = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle options leave retVal false, so the superclass is also given the item
                // after the mode changes.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a toast. It does not scroll the list.
                Toast.makeText(Radio28112.this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            }
        }

        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        
        return retVal;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on first use, and restores
     * the saved scroll row. It then handles a pending request to start playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() != null) {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                adapter.setPlaylist(playlist);
            }
            else {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(LIST_INDEX_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If a playlist refresh was pending, see if we should start playing
            if (refreshPending && playlist != null && audioService != null) {
                boolean songsMatch = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is active, or when
                // it is paused on a different list. Example: paused on our own list, with
                // songsMatch true, does not restart.
                if (audioService.isActive() || audioService.isPaused() && !songsMatch) {
                    playTrackAt(0);
                }
                
                refreshPending = false;
            }
        }
    }

    /**
     * Color.WHITE means the color comes from the theme's toolbar style. If the theme attribute
     * does not resolve, primaryColor keeps its previous value. The accent starts as the primary
     * color and is replaced when the theme provides one.
     */
    private void applyToolbarColors(int assignedColor) {
        if (assignedColor == Color.WHITE) {
            // Use the toolbar's color
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int themeId = ThemeUtils.getThemeStyle(this, resId);
                primaryColor = ThemeUtils.getPrimaryColor(themeId);
            }
        }
        else {
            primaryColor = assignedColor;
        }
        accentColor = primaryColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int themeId = ThemeUtils.getThemeStyle(this, resId);
            accentColor = ThemeUtils.getAccentColor(themeId, primaryColor);
        }

        // Set tint for control buttons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the primary color.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set color for title text
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // Set color for time text
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // Set color for stop button
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * White counts as no swatch: the controls keep their background and only the tint changes.
     */
    protected void onToolbarSwatchReady(int darkMutedColor, int assignedColor) {
        if (darkMutedColor != Color.WHITE) {
            swatchColor = darkMutedColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        
        applyToolbarColors(assignedColor);
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is stored only when a fetch is
     * running, so its key is absent otherwise.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog view only while it is showing.
        // Otherwise no scroll key is written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh action item state
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        // Cancels any info fetch so its callback does not show a dialog for a destroyed activity.
        // The service reference is also dropped.
        super.onDestroy();

        // Stop loading the track info
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Clear references to the service object
        audioService = null;
    }

    /**
     * Can be called from async callbacks, so the dialog work is posted through the handler. The
     * pending task and item are cleared first so a cancel no longer targets a finished fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_FOR_INFO);

                    // Formulate the title and Shoutcast details
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        String description = info.getDescription();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + description;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = "";
                        String status = getString(R.string.metadata_status_offline);
                        // Any non-zero value of online counts as online.
                        if (info.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        trackInfoShoutcast += status;
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    
                    // Save the info for later, when the dialog is recreated
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.fileName);
                }
            });
        }
    }

    /**
     * New track info is shown from its top.
     */
    void refreshTrackInfo() {
        // Resets the stored scroll position so the next prepare scrolls the description to the
        // top.
        trackInfoScrollY = 0;
    }

    /**
     * Dialog content is kept in these fields rather than in the dialog itself, so the dialog can
     * be recreated from them after rotation. onSaveInstanceState stores them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * Runs each time a managed dialog is shown. For track info it fills every section and hides a
     * section whose text is empty. For the waiting dialog it starts the fetch for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView is the view created by onCreateDialog. Without it, nothing is filled.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast Info
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the content height
                        // lets the saved offset be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_WAITING_FOR_INFO) {
            // Streams are queried for stream info. Files are read for their tags, from an asset
            // descriptor or through a stream task. Every branch ends in showTrackInfo or removes
            // the dialog.
            final AudioItem trackItem = pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isStream()) {
                    // A stream URI that last returned bad data is not queried again, so the dialog
                    // shows without stream info at once.
                    if (isNewHtml(trackItem.fileName)) {
                        pendingItem = trackItem;
                        ShoutcastInfoListener listener = new ShoutcastInfoListener() {
                            @Override
                            public void shoutcastInfoFound(String streamUri, ShoutcastInfo info) {
                                lastBadHtml = null;
                                showTrackInfo(trackItem, info);
                            }

                            @Override
                            public void gotBadData(String url) {
                                // Remembering the URI lets the next request for the same stream
                                // skip the query.
                                lastBadHtml = url;
                                showTrackInfo(trackItem, ShoutcastInfo.empty());
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { trackItem.fileName });
                    }
                    else {
                        // Skip the Shoutcast check for a page that previously returned bad data
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = trackItem;
                    AudioFileListener listener = new AudioFileListener() {
                        @Override
                        public void audioFileInfoFound(String fileUri, AudioFileInfo info) {
                            // Falls back from title to album to artist. The item's description is
                            // replaced only when one of them is non-empty.
                            if (info != null) {
                                String description = info.getTitle();
                                if (description == null || description.length() == 0) {
                                    description = info.getAlbum();
                                    if (description == null || description.length() == 0) {
                                        description = info.getArtist();
                                    }
                                }
                                
                                if (description != null && description.length() > 0) {
                                    trackItem.description = description;
                                }
                            }

                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }

                        @Override
                        public void audioFileInfoNotFound(String fileUri) {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    };

                    if (trackItem.isAsset()) {
                        AudioFileTask task = new AudioFileTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = trackItem.fileName;
                            String folder = playlist.folder;
                            // A non-empty folder is prefixed with a slash. Example: folder "a" and
                            // file "b.mp3" give "a/b.mp3", and an empty folder leaves "b.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } 
                        catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // dialog still shows, without file metadata.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { trackItem.fileName });
                    }
                }
            }
            else if (handler != null) {
                // With nothing to fetch, the waiting dialog is removed through the handler instead
                // of staying on screen.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_WAITING_FOR_INFO);
                    }
                });
            }
        }
    }

    /**
     * volatile, so a write made on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;
    
    /**
     * Tests whether the page is not the one that last returned bad data.
     * @param httpUri The URI of the HTML page to test.
     * @return true if the specified page is new, otherwise false.
     */
    private boolean isNewHtml(String httpUri) {
        if (httpUri != null && !httpUri.equals(lastBadHtml)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Called when a new dialog needs to be created.
     *
     * @param id The type of the dialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_WAITING_FOR_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);    
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch, so its
                        // callback will not open the info dialog later.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    View trackInfoView;

    /**
     * Each item uses the action as its group and the track index as its id, the pair that
     * onContextItemSelected decodes. Invalid indexes get no menu entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);

            // Change the context menu's title to the track title (if possible)
            if (trackItem != null) {
                // The track-info entry is offered only when the item exists, because the fetch
                // needs it.
                menu.setHeaderTitle(trackItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setAsSound.
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, carrying over the current track and player state.
     */
    private void transferPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                boolean samePlaylist;
                // Same means the identical object, or equal in every listed field including the
                // items. A null local playlist counts as different.
                if (playlist == servicePlaylist) {
                    samePlaylist = true;
                }
                else if (playlist != null) {
                    samePlaylist = ObjectUtils.equal(servicePlaylist.name, playlist.name)
                            && ObjectUtils.equal(servicePlaylist.className, playlist.className)
                            && ObjectUtils.equal(servicePlaylist.updateMode, playlist.updateMode)
                            && ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.createdMillis, playlist.createdMillis)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.expirationMillis, playlist.expirationMillis)
                            && ObjectUtils.equal(servicePlaylist.items, playlist.items)
                            && ObjectUtils.equal(servicePlaylist.id, playlist.id);
                }
                else {
                    samePlaylist = false;
                }

                if (!samePlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item being
                    // played. Otherwise the item is searched in the new list, first by equals and
                    // then by file name ignoring case. -1 remains when it is not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        trackIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to find the track in the new list by item
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }

                            // Try to find the track in the new list by URI
                            if (trackIndex == -1) {
                                String uri = currentItem.fileName;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).fileName)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is not valid for the new list, including -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied even when the old lists were the same.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new list even when it had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isFileCached(String uri) {
        // A file counts as cached when the cache service is bound, the URI is non-empty and a file
        // exists at the service's path for it.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * The running flag guards the post, so repeated calls schedule only one pending tick.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.delayMillis);
                blinkTimer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Without the time view, nothing is removed and the running flag stays set.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up if needed, so a reset after onStop still clears it.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService. Both actions are matched but take no
     * action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app255822.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app255822.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces ours and is handed to
     * the service. A missing saved playlist triggers expansion, and an expansion error hides the
     * progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets our playlist only if it has none or already plays a matching one
                boolean songsMatch = true;
                // Checked against the old playlist before it is replaced. A service without a
                // playlist counts as a match, and an unbound service does not.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    songsMatch = false;
                }
                
                // The modes are read from the old playlist before it is replaced, so the user's
                // repeat and shuffle choices carry over to the loaded one.
                Playlist.RepeatMode repeatMode = getInitialRepeatMode();
                Playlist.ShuffleMode shuffleMode = getInitialPlaylistMode();

                Playlist savedPlaylist = Radio28112_PlaylistManager.getPlaylist();
                
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    
                    // Carry the repeat and shuffle mode settings over
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    transferPlaylistState(playlist);
                    
                    refreshPlaylistView();

                    // The loaded playlist, now carrying the current modes and track, is written
                    // back to its file.
                    savePlaylistFile();
                    
                    if (songsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    
                    // If paused, continue blinking the time
                    if (audioService != null && isPlayingOurPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist loaded, expand the plain-text definition instead
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service gets our playlist only if it has none or already plays a matching one
                boolean songsMatch = true;
                // Same rule as for a loaded playlist, checked before replacement.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    songsMatch = false;
                }
                
                Playlist.RepeatMode repeatMode = getInitialRepeatMode();
                Playlist.ShuffleMode shuffleMode = getInitialPlaylistMode();
    
                // Update our local playlist object so the UI will reflect the update.
                Playlist savedPlaylist = Radio28112_PlaylistManager.getPlaylist();
                
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    
                    // Carry the repeat and shuffle mode settings over
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaylistState(playlist);
                    
                    refreshPlaylistView();
                    
                    if (songsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // We now have an expanded file, so hide the progress.
                hideProgressAction();
            }
            else if ("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            }
            else if ("com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistLoadStatus constant, or valueOf throws.
                // Only ERROR_EXPANDING changes the UI.
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app255822.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:{
                            hideProgressAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player's broadcasts in the controls, but only while the service holds our
     * playlist, so other playlists' playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts about our own playlist
            if (isPlayingOurPlaylist()) {
                if ("com.mivorio.dev137436.app255822.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev137436.app255822.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlayerState constant. valueOf throws on any
                    // other string.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    switch (state) {
                        case Preparing: {
                            // Update UI for the new audio we're playing
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            // Preparing counts as running, so pause is shown before audio starts.
                            // The time starts from zero for the new track.
                            updatePlayButtons(true);
                            stopBlinking();
                                
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            // Clear the progress and time
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();

                            // Clear the track name
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // Update the UI for the audio we're now playing
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the list, so each row's play status follows the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev137436.app255822.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update progress bar
                    if (seekBar != null) {
                        // Without a seek bar, only the time text follows the position.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app255822.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app255822.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev137436.app255822.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text shows the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        // While stopped, new text is blanked unless the title already reads
                        // no_track, so a stale title does not reappear.
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev137436.app255822.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev137436.app255822.broadcast.ERROR".equals(action)) {
                    // Display error text to the user in the title view
                    String msg = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is stored even when no title view exists, so it can be saved and restored.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    protected void setContentView() {
        // Every layout id looked up in this activity comes from this layout and the controls
        // inflated into it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Hides the progress indicator.
     */
    void hideProgressAction() {
        // progressPending is cleared too, so a menu created later does not show the indicator.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Shows the progress indicator, or remembers to show it once the menu is ready.
     */
    private void showProgressAction() {
        // Without a menu item yet, the request is stored for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void setTimeText(String text) {
        // The lookup is repeated until the view is found, because onStop and configuration changes
        // may run before the view exists.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Runs off the main thread and reconciles the cache service's record for each track with the
     * files on storage and the player's current track. It returns whether anything changed.
     * onPostExecute then redraws the list on the main thread. The owner must be set before
     * execute.
     */
    final class LoadStatusTask extends AsyncTask<Object, Object, Object> {
        Radio28112 owner;

        @Override
        protected Object doInBackground(Object... params) {
            // Update the state of each item in the cache
            boolean listNeedsUpdate = false;
            if (owner.playlist != null && owner.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts, because the check only needs existing files to
                // be readable.
                boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                
                // Queued downloads restart only when NetworkChecker allows it.
                boolean autostartDownloads = NetworkChecker.isAllowed();

                if (owner.audioService != null) {
                    boolean songsMatch = owner.playlist.matches(owner.audioService.getPlaylist());
                    
                    AudioItem currentItem = null;
                    if (songsMatch) {
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another list, the empty item stands for the
                        // current one, so no playlist track is treated as the one playing.
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUri = playlistItem.fileName;
                            boolean isPlaylistTrack = false;
                            if (currentItem != null && playlistItem.fileName != null && currentItem.fileName != null) {
                                // Base names are compared ignoring case, so the same track at a
                                // different location still counts as current.
                                String playlistBaseName = AudioItem.baseName(playlistItem.fileName);
                                String currentBaseName = AudioItem.baseName(currentItem.fileName);
                                isPlaylistTrack = playlistBaseName.equalsIgnoreCase(currentBaseName);
                            }
                            if (owner.cacheService.contains(playlistUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(playlistUri);
                                // A downloaded file that is no longer present is marked as not downloaded
                                if (cacheItem.downloaded && !(hasExternalStorage && owner.isFileCached(playlistUri))) {
                                    owner.cacheService.setDownloaded(playlistUri, false);
                                    listNeedsUpdate = true;
                                }

                                // Restart queued downloads when allowed, and stop items that are no longer playing
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download restarts only for downloadable non-stream
                                // items, without autoplay.
                                if (autostartDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isStream()) {
                                        owner.cacheService.download(playlistItem.fileName, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!songsMatch || !isPlaylistTrack)) {
                                    owner.cacheService.setStatus(playlistUri, CacheItem.CacheState.STOPPED);
                                    listNeedsUpdate = true;
                                }
                            }

                            // Update our last-known state for the track if it's the currently playing track
                            if (songsMatch && isPlaylistTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(playlistUri, CacheItem.CacheState.STREAMING);
                                        listNeedsUpdate = true;
                                    }
                                    else {
                                        owner.cacheService.setStatus(playlistUri, CacheItem.CacheState.PLAYING);
                                        listNeedsUpdate = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(playlistUri, CacheItem.CacheState.PAUSED);
                                    listNeedsUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int itemCount = owner.playlist.size();

                    // Without the service, only check that downloaded files are still present
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUri = playlistItem.fileName;
                            if (owner.cacheService.contains(playlistUri)
                                    && owner.cacheService.getCacheItem(playlistUri).downloaded
                                    && !(hasExternalStorage && owner.isFileCached(playlistUri))) {
                                owner.cacheService.setDownloaded(playlistUri, false);
                                listNeedsUpdate = true;
                            }
                        }
                    }
                }
            }
            
            return Boolean.valueOf(listNeedsUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object param) {
            Boolean needsUpdate = (Boolean)param;

            // A cancelled task or an unchanged cache skips the redraw, and a missing list view is
            // also skipped.
            if (!isCancelled() && needsUpdate.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
