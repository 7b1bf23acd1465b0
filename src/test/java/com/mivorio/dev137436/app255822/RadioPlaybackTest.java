/*
 * Drives the radio activity together with the AudioService that BoundServices.register publishes,
 * without a real service lifecycle. Intents the activity starts are handed by hand to
 * onStartCommand, and the main looper is idled so that posted work and timers run. Setup registers
 * fake media info for every track URL so that ShadowMediaPlayer can prepare them. Each test then
 * acts on views and checks the service state along with the labels, buttons, notification, toasts
 * or stored preferences that follow.
 */
package com.mivorio.dev137436.app255822;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Playing, the shuffle and repeat indicators and sharing, through the radio screen and the
 * AudioService it binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from BoundServices.audio after register; deliver passes this instance every
     * AudioService intent.
     */
    private AudioService service;
    private Radio28112 activity;

    @Before
    public void openScreen() {
        for (String url : app.getResources().getStringArray(R.array.Radio28112_track_files)) {
            // Each URL gets a one-hour duration (3600000 ms) and no preparation delay (0), so
            // playback starts at once and the elapsed-time check has room to tick.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        BoundServices.register();
        service = BoundServices.audio;
        activity = Robolectric.buildActivity(Radio28112.class).setup().get();
        // Runs the binding and other work posted during setup before any test acts.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // binding is no start
    }

    /** Hands the intents the screen started to the audio service, then runs what they posted. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the whole started-service queue; intents for any other service are consumed and
        // dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
                // Idling after each command lets the work posted by one intent run before the next
                // intent is handled.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String shownButtons() {
        // Joining both names also exposes a wrong state: "playpause" or "" fails every comparison.
        return (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "")
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "");
    }

    @Test
    public void tappingARowPlaysTheStationAndTheButtonsDriveIt() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Position 1 is the second row, which the test expects to be News Radio with its stream
        // URL.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        deliver();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(DataSource.toDataSource("http://radio.example.com:8000/news"), shadowOf(service.player.mediaPlayer).getDataSource());
        assertEquals(Arrays.asList("News Radio", "pause"), Arrays.asList(text(R.id.track_title), shownButtons()));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("News Radio (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Advancing the clock three seconds while playing must move the elapsed-time label to
        // 0:03.
        for (int second = 0; second < 3; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(Arrays.asList(AudioService.PlayerState.Paused, "play"), Arrays.asList(service.getState(), shownButtons()));
        // Half a second into the pause, the time label must be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Next moves from News Radio to Classic Radio and keeps playing; prev returns to News
        // Radio.
        click(R.id.next);
        assertEquals(Arrays.asList("Classic Radio", "pause"), Arrays.asList(text(R.id.track_title), shownButtons()));
        click(R.id.prev);
        assertEquals("News Radio", text(R.id.track_title));
        // Stop clears the title, resets the time to 0:00, shows play and drops the foreground
        // notification.
        click(R.id.stop);
        assertEquals(Arrays.asList("", "0:00", "play"), Arrays.asList(text(R.id.track_title), text(R.id.time_current), shownButtons()));
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleStoreAndToast() {
        // Each click advances shuffle by one step from SEQUENTIAL, so two clicks return to the
        // start. Each line joins the enum name with the latest toast, and the same name must be
        // stored under PLAYLIST_MODE.
        String[] expected = { "SHUFFLE Shuffle is on", "SEQUENTIAL Shuffle is off" };
        for (String line : expected) {
            click(R.id.indicator_shuffle);
            assertEquals(line, service.getPlaylist().shuffleMode + " " + ShadowToast.getTextOfLatestToast());
            assertEquals(service.getPlaylist().shuffleMode.name(), prefs().getString("PLAYLIST_MODE", null));
        }
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF in three clicks, storing each
        // step under REPEAT_MODE.
        expected = new String[] { "ONE_TRACK Repeating the current song", "ALL_TRACKS Repeating all songs", "OFF Repeat is off" };
        for (String line : expected) {
            click(R.id.indicator_repeat);
            assertEquals(line, service.getPlaylist().repeatMode + " " + ShadowToast.getTextOfLatestToast());
            assertEquals(service.getPlaylist().repeatMode.name(), prefs().getString("REPEAT_MODE", null));
        }
    }

    private android.content.SharedPreferences prefs() {
        // The file is named after AudioActivity in the app package, opened in private mode 0.
        return app.getSharedPreferences("com.mivorio.dev137436.app255822.AudioActivity", 0);
    }

    @Test
    public void shareSendsWhatIsPlayingElseTheCurrentRow() {
        // Nothing is playing yet, so the share text names the current row's station, Jazz Radio.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "text/plain", "Listening to Jazz Radio http://radio.example.com:8000/jazz"),
                Arrays.asList(share.getAction(), share.getType(), share.getStringExtra(Intent.EXTRA_TEXT)));
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Classic Radio http://radio.example.com:8000/classic",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
