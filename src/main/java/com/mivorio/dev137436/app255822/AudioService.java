/*
 * Owns at most one MediaPlayer at a time, wrapped in PlayerWrapper, and runs a state machine of
 * Stopped, Preparing, Playing and Paused. A play request loads the track asynchronously in the
 * Preparing state, and onPrepared then moves to Playing and starts the player. Every state change
 * goes through setPlaybackState, which copies the state to the playlist, broadcasts it and asks
 * for audio focus once playing. On completion the service advances the playlist or stops; stop
 * releases the player and focus, leaves the foreground and ends the service. Every broadcast is
 * limited to this app's package.
 */
package com.mivorio.dev137436.app255822;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Plays the tracks of a playlist with MediaPlayer: a stream or remote file by its URL, an asset
 * file from the playlist's folder. Clients bind for the playlist and state, send intents with the
 * actions below to control playback, and follow it through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Broadcast actions are this prefix followed by STATE_CHANGED, ERROR, NOW_PLAYING_TEXT_CHANGED
     * or POSITION_CHANGED; their extras use EXTRA_PREFIX.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app255822.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app255822.extra.";
    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app255822.audio.action.";
    /**
     * Notification channel id, created on Android O and later before the foreground notification
     * is posted.
     */
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Skip and rewind move the position by this much.
     */
    private static final int SEEK_STEP_MILLIS = 15000;

    /**
     * The STATE extra of the STATE_CHANGED broadcast holds one of these names.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * ACTIVE while the service holds audio focus.
     */
    enum LoopMode {
        INACTIVE,
        ACTIVE
    }

    /**
     * Set by clients, and by the PLAYER_TYPE extra of an intent; sent back in STATE_CHANGED.
     */
    public int playerType;
    /**
     * Starts as Stopped and changes only through setPlaybackState, so the playlist and receivers
     * see every change.
     */
    PlayerState playbackState = PlayerState.Stopped;
    /**
     * Null whenever no track is loaded; releasePlayer sets it to null after releasing the
     * MediaPlayer.
     */
    PlayerWrapper player;
    /**
     * Tracks whether focus is held, so releaseFocus abandons it only once and updateState does not
     * request it twice.
     */
    LoopMode loopMode = LoopMode.INACTIVE;
    AudioFocusController controller = new AudioFocusController();
    private Playlist playlist;
    /**
     * The track loaded in the player, null when stopped.
     */
    private AudioItem currentItem;
    /**
     * When true, setPlaylist starts the playlist's current track at once.
     */
    private boolean autoStart;

    /**
     * Requests and gives up audio focus through AudioManager. Losing it pauses playback.
     */
    final class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {
        /**
         * @param streamType The AudioManager stream to play on.
         * @return Whether the focus was granted.
         */
        boolean activate(int streamType) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // A missing AudioManager counts as focus not granted.
            return audioManager != null && audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void deactivate() {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // On a permanent or transient loss, pauseIfPlaying pauses without abandoning focus,
            // and loopMode goes back to INACTIVE, so the next Playing state requests focus again.
            // A loss that only allows ducking is not handled, so playback continues.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                loopMode = LoopMode.INACTIVE;
                pauseIfPlaying();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service, which gives clients its public
        // methods.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // When present, the PLAYER_TYPE extra replaces playerType before the action runs;
            // without it, the old value stays. An unknown action does nothing beyond this.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                // advance and previous report whether the playlist moved, and moveTo plays only
                // then; with no playlist, this counts as not moved.
                moveTo(playlist != null && playlist.advance(Playlist.AdvanceSource.MANUAL));
            } else if (getPreviousAction().equals(action)) {
                moveTo(playlist != null && playlist.previous());
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The system does not restart the service after killing it; only a new intent starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        releaseFocus();
        super.onDestroy();
    }

    /**
     * Plays the track of the TRACK_INDEX extra, by default the playlist's current one. The track
     * already loaded resumes when paused and goes on when playing.
     */
    void startPlayback(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX, the playlist's current index is used.
        int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        // When the same file is already loaded, only the index is updated and a paused player
        // resumes; Preparing and Playing are left as they are. Any other track is loaded from
        // scratch.
        if (player != null && currentItem != null && AudioItem.isSameTrack(currentItem, playlist.getItem(trackIndex))) {
            playlist.setCurrentIndex(trackIndex);
            if (playbackState == PlayerState.Paused) {
                setPlaybackState(PlayerState.Playing);
                // The state is set first, so audio focus is requested before the player starts.
                startPlayer();
            }
        } else {
            playTrack(trackIndex);
        }
    }

    /**
     * Loads the track into a new player; onPrepared starts it.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = playlist.getItem(trackIndex);
        // A null item leaves the current player and index as they are.
        if (item == null) {
            return;
        }
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(trackIndex);
        currentItem = item;
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = new PlayerWrapper(mediaPlayer);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // API 21 and later take AudioAttributes, with the content type from getSoundType; older
        // versions use the music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(getSoundType()).build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            if (item.isAsset()) {
                // Assets are opened relative to the playlist's folder, so folder "tracks" and file
                // "a.mp3" give "tracks/a.mp3"; the descriptor is closed once the player has its
                // data source.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.fileName);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                // Streams and remote files are handed to the player by their URL string.
                mediaPlayer.setDataSource(item.fileName);
            }
            // currentItem is already set, so the Preparing broadcast and the now-playing text name
            // the new track.
            setPlaybackState(PlayerState.Preparing);
            onUrlChanged(item.fileName);
            // Returns at once; onPrepared or onError runs later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure to open or set the source is reported for this item and stops the
            // service.
            sendError(item);
        }
    }

    /**
     * Plays the playlist's current track after next or previous moved to it.
     */
    private void moveTo(boolean moved) {
        if (moved) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlayerState.Playing);
        startPlayer();
    }

    /**
     * Loop mode 2 plays one track and stops; otherwise the playlist's repeat and shuffle modes
     * pick the next track, and playback stops when there is none.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The completion hook runs before the next track is chosen.
        onPlaybackCompleted();
        if (getLoopMode() != 2 && playlist != null && playlist.advance(Playlist.AdvanceSource.COMPLETION)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        sendError(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void sendError(AudioItem item) {
        // A null item gives an empty title in the message.
        String message = getString(R.string.audio_error_playing, item != null ? item.title : "");
        // stop runs before the broadcast, so receivers see Stopped before ERROR.
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    /**
     * Starts the prepared or paused player.
     */
    void startPlayer() {
        // Does nothing without a player, as after stop.
        if (player != null) {
            player.start();
            onPlaybackStarted();
        }
    }

    /**
     * @param abandonFocus Whether to give up audio focus too, as a pause the user asks for does.
     */
    void pause(boolean abandonFocus) {
        // Only a Playing player is paused; in Preparing or Paused, only the focus choice takes
        // effect.
        if (player != null && playbackState == PlayerState.Playing) {
            player.mediaPlayer.pause();
            setPlaybackState(PlayerState.Paused);
            onPlaybackPaused();
        }
        if (abandonFocus) {
            releaseFocus();
        }
    }

    private void releaseFocus() {
        // Abandons focus only while it is held, so repeated calls do it at most once.
        if (loopMode == LoopMode.ACTIVE) {
            controller.deactivate();
            loopMode = LoopMode.INACTIVE;
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlayerState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlayerState.Paused) {
            // Goes through startPlayback, which resumes the loaded track when the intent names it
            // or names no index.
            startPlayback(intent);
        }
    }

    void stop() {
        releasePlayer();
        // The state broadcast goes out only on a real change, and it still carries currentItem,
        // because currentItem is cleared only after it.
        if (playbackState != PlayerState.Stopped) {
            setPlaybackState(PlayerState.Stopped);
            onPlaybackStopped();
        }
        currentItem = null;
        releaseFocus();
        stopForeground(true);
        // stopSelf ends the service only once no client is bound to it.
        stopSelf();
    }

    /**
     * Jumps forward SEEK_STEP_MILLIS, where the media allows seeking.
     */
    void skip() {
        seekBy(SEEK_STEP_MILLIS);
    }

    /**
     * Jumps back SEEK_STEP_MILLIS, where the media allows seeking.
     */
    void rewind() {
        seekBy(-SEEK_STEP_MILLIS);
    }

    private void seekBy(int millis) {
        if (player != null && player.supports(PlayerWrapper.Capability.SEEK_TO)) {
            // The position is clamped to between 0 and the duration. For a 60 000 ms track at 10
            // 000 ms, skip gives 25 000 and rewind gives 0; at 55 000 ms, skip gives 60 000.
            int position = Math.max(0, Math.min(player.getPosition() + millis, player.mediaPlayer.getDuration()));
            player.seekTo(position);
            // The new position is broadcast at once instead of waiting for a pause.
            updateProgress(currentItem.fileName, position);
        }
    }

    /**
     * Plays the playlist's track whose file is the intent's data URL.
     */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        // A linear search for an exact match on fileName, where the first match wins; a null URL,
        // a missing playlist or no match does nothing.
        for (int i = 0; url != null && playlist != null && i < playlist.size(); i++) {
            if (url.equals(playlist.getItem(i).fileName)) {
                playTrack(i);
                return;
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // A released MediaPlayer cannot be used again, so the reference is dropped with it.
            player.mediaPlayer.release();
            player = null;
        }
    }

    /**
     * Sets the state, on the playlist too, and broadcasts it.
     */
    void setPlaybackState(PlayerState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist's playerState is kept equal to this one.
            playlist.playerState = state;
        }
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem));
        // Runs after the broadcast on every change, but acts only on Playing.
        updateState();
    }

    /**
     * Asks for audio focus once playing.
     */
    void updateState() {
        // Focus is requested once per stretch of playing, because loopMode stays ACTIVE until
        // focus is lost or released. A refusal leaves loopMode INACTIVE, and playback goes on all
        // the same.
        if (playbackState == PlayerState.Playing && loopMode != LoopMode.ACTIVE && controller.activate(AudioManager.STREAM_MUSIC)) {
            loopMode = LoopMode.ACTIVE;
        }
    }

    private Intent broadcast(String name) {
        // setPackage keeps each broadcast inside this app.
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }

    /**
     * Shows the text in the ongoing notification that keeps the service in the foreground.
     */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists does no harm, so it is done on every update.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        // Calling startForeground on every update both posts the new text and keeps the service in
        // the foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    protected void onPlaybackStarted() {
        // The title followed by the playing label in parentheses.
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    protected void onPlaybackPaused() {
        // Reports the position at the moment of pausing.
        updateProgress(currentItem.fileName, player.getPosition());
    }

    protected void onPlaybackStopped() {
        // Reports position 0, and a null file name when no track is loaded.
        updateProgress(currentItem != null ? currentItem.fileName : null, 0);
    }

    protected void onPlaybackCompleted() {
    }

    /**
     * A new track is loading: its title is the text now playing.
     */
    protected void onUrlChanged(String url) {
        // The text comes from getTitle, so currentItem must be set before this runs, as playTrack
        // does.
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTitle()));
    }

    /**
     * Broadcasts the position of the track at url.
     */
    protected void updateProgress(String url, long progress) {
        // The position goes out as the int extra SEEK_POSITION, in milliseconds.
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", (int) progress));
    }

    /**
     * @return The AudioAttributes content type the player is set up with.
     */
    int getSoundType() {
        // playTrack reads this on API 21 and later only.
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    /**
     * @return 2 to play one track and stop, 0 to go on by the playlist's modes.
     */
    int getLoopMode() {
        // Always 0 here, so on completion playback follows the playlist's modes.
        return 0;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist; with auto start on, plays its current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null) {
            // With auto start on, a new playlist replaces whatever is playing, since playTrack
            // releases the old player.
            playTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Ignored while no playlist is set.
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * @return The shuffle mode the radio screen stored, SEQUENTIAL when none.
     */
    public Playlist.ShuffleMode getSavedShuffleMode() {
        String name = getSharedPreferences("com.mivorio.dev137436.app255822.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        return name != null ? Playlist.ShuffleMode.valueOf(name) : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stops and unloads the current track, so its progress starts over.
     */
    public void clearQueue() {
        stop();
    }

    public PlayerState getState() {
        return playbackState;
    }

    /**
     * @return The position in milliseconds, or -1 when none is known.
     */
    public int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlayerState.Paused;
    }

    /**
     * True while a track prepares or plays.
     */
    public boolean isActive() {
        // Paused and Stopped both count as not active.
        return playbackState == PlayerState.Preparing || playbackState == PlayerState.Playing;
    }

    public boolean isStreaming() {
        // False while no track is loaded.
        return currentItem != null && currentItem.type.isStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTitle() {
        // Falls back to the no_track string while nothing is loaded.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        // Each action is ACTION_PREFIX plus a verb, and onStartCommand compares incoming actions
        // against these getters.
        return ACTION_PREFIX + "START";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }
}
