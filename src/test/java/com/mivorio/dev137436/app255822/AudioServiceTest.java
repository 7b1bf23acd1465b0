/*
 * Builds a real service under Robolectric with three fake tracks, each given a fixed duration
 * through ShadowMediaPlayer. The tests drive the service only by onStartCommand intents. Each send
 * then runs the main looper, and idle advances its clock so playback positions and completions
 * happen without real time passing. The assertions read the playing index and state, the
 * foreground notification and the broadcasts.
 */
package com.mivorio.dev137436.app255822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The soundboard through SoundboardService's intents, then the playback rules of AudioService. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Loopback URLs are never fetched, because ShadowMediaPlayer serves the media info registered
     * for them.
     */
    private static final String[] FILES = { "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3" };
    /**
     * The soundboard actions are this prefix plus PLAY, SKIP, REWIND, PAUSE_IF_PLAYING,
     * PLAY_IF_PAUSED and URL.
     */
    private static final String BOARD = "com.mivorio.dev137436.app255822.soundboard.action.";

    private <T extends AudioService> T service(Class<T> type, int durationMillis) {
        for (String file : FILES) {
            // The media info must be registered before a player opens the file, or the shadow has
            // no duration to play.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        }
        T service = Robolectric.buildService(type).create().get();
        // Three tracks titled A, B and C, with no descriptions, all of kind FILE.
        service.setPlaylist(new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
                .addTracks(FILES, new String[] { "A", "B", "C" }, new String[3], new String[] { "FILE", "FILE", "FILE" }).build());
        return service;
    }

    private static void send(AudioService service, String action, int trackIndex) {
        // Actions that take no track pass -1 as the index.
        service.onStartCommand(new Intent(action).putExtra("com.mivorio.dev137436.app255822.extra.TRACK_INDEX", trackIndex), 0, 1);
        // Runs the work the command posted, so the state can be asserted right after.
        idle(0);
    }

    private static void idle(long millis) {
        // Moving the paused main looper's clock also moves the shadow players' positions, which is
        // how the 3000 ms check holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Index of the track loaded and its state, or "Stopped" with nothing loaded. */
    private static String playing(AudioService service) {
        // For example, "1 Playing" while B plays, or "Stopped" with nothing loaded.
        return service.hasTrack() ? service.getPlaylist().getCurrentIndex() + " " + service.getState() : service.getState().name();
    }

    @Test
    public void soundboardPlayRestartsAPlayingSoundAtZero() {
        SoundboardService board = service(SoundboardService.class, 60000);
        send(board, BOARD + "PLAY", 1);
        assertEquals("1 Playing", playing(board));
        Notification notification = shadowOf(board).getLastForegroundNotification();
        assertEquals("B (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Kept to prove that a second PLAY reuses the same player.
        MediaPlayer mediaPlayer = board.player.mediaPlayer;
        idle(3000);
        assertEquals(3000, mediaPlayer.getCurrentPosition());

        // Replaying the current sound seeks that player back to 0 and keeps it playing.
        send(board, BOARD + "PLAY", 1);
        assertSame(mediaPlayer, board.player.mediaPlayer);
        assertEquals(Arrays.asList(0, true), Arrays.asList(mediaPlayer.getCurrentPosition(), mediaPlayer.isPlaying()));
        send(board, BOARD + "SKIP", -1);
        // SKIP from 0 lands at 15000, and the REWIND that follows brings it back to 0.
        assertEquals(15000, mediaPlayer.getCurrentPosition());
        send(board, BOARD + "REWIND", -1);
        assertEquals(0, mediaPlayer.getCurrentPosition());
        send(board, BOARD + "PAUSE_IF_PLAYING", -1);
        assertEquals("1 Paused", playing(board));
        send(board, BOARD + "PLAY_IF_PAUSED", 1);
        assertEquals("1 Playing", playing(board));
        // The URL action names the sound by its URI as the intent data, here matching track 2.
        board.onStartCommand(new Intent(BOARD + "URL", android.net.Uri.parse(FILES[2])), 0, 1);
        idle(0);
        assertEquals("2 Playing", playing(board));
        // A soundboard sound plays once, whatever the playlist's modes
        idle(60000);
        assertEquals("Stopped", playing(board));
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        AudioService service = service(AudioService.class, 1000);
        List<String> after = new java.util.ArrayList<>();
        // Runs each repeat mode in declaration order. The expected list shows the first mode
        // stopping at the end, the second restarting track 2 and the third wrapping to track 0.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(service, service.getPlayAction(), 2);
            // 1000 ms equals the track's duration, so this is the moment of completion.
            idle(1000);
            after.add(playing(service));
            // Stopping between modes makes each round start from nothing.
            send(service, service.getStopAction(), -1);
        }
        assertEquals(Arrays.asList("Stopped", "2 Playing", "0 Playing"), after);
        // After the final stop no foreground notification remains.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        AudioService service = service(AudioService.class, 60000);
        send(service, service.getPlayAction(), 2);
        // Next on the last track stays there unless all tracks repeat.
        send(service, service.getNextAction(), -1);
        assertEquals("2 Playing", playing(service));
        send(service, service.getPreviousAction(), -1);
        // Three presses from 2 reach 0 after two, and the third leaves playback at 0.
        send(service, service.getPreviousAction(), -1);
        send(service, service.getPreviousAction(), -1);
        assertEquals("0 Playing", playing(service));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With all tracks repeating, both directions wrap around.
        send(service, service.getPreviousAction(), -1);
        assertEquals("2 Playing", playing(service));
        send(service, service.getNextAction(), -1);
        assertEquals("0 Playing", playing(service));
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        AudioService service = service(AudioService.class, 60000);
        // Opening B now throws, so playing track 1 fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[1]), new IOException("unreachable"));
        send(service, service.getPlayAction(), 1);
        assertEquals("Stopped", playing(service));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked; its message is built from the failing track's title.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Arrays.asList("com.mivorio.dev137436.app255822.broadcast.ERROR", "Unable to play B"),
                Arrays.asList(error.getAction(), error.getStringExtra("com.mivorio.dev137436.app255822.extra.ERROR_MESSAGE")));
    }
}
