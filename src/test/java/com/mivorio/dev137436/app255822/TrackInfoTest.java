/*
 * Tests the row context menu of the radio screen and the track info dialog behind it. A local HTTP
 * server on a free port answers every path with the current page and records each requested path.
 * launch writes a one-item saved playlist and runs the load intent through the playlist manager,
 * so the screen shows that item. trackInfo long-presses the first row, picks the first menu entry
 * and waits for the fetch. Other tests cover copying an asset track into the alarm sound and the
 * rules ShoutcastInfoTask applies to status pages.
 */
package com.mivorio.dev137436.app255822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track context menu, track info and set as sound; then the SHOUTcast status page rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server handler adds from its own threads while the test reads from
     * the test thread.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * With a count of 1, the single countDown in stopServer releases every handler waiting while
     * hold is set.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private volatile boolean hold;
    /**
     * Volatile because the test thread writes it and the handler thread reads it; until set, the
     * body is empty.
     */
    private volatile String page = "";
    private HttpServer server;
    private String stream;

    @Before
    public void serveStatusPage() throws Exception {
        // Port 0 takes any free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is recorded, so the assertions see "/7.html" without host or query.
            requests.add(exchange.getRequestURI().getPath());
            try {
                if (hold) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes("UTF-8");
            // The length is the UTF-8 byte count, which differs from the string length for
            // non-ASCII text.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The tests later see /7.html requested rather than /live, so the status page is fetched
        // from this stream's host and port.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServer() {
        // The gate is released before stopping, so a handler blocked in await can finish; stop(0)
        // does not wait for exchanges.
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void longPressOnRowOpensTrackMenu() {
        // With no item, no playlist is written, so the menu title is the first title in the
        // resource array.
        AlertDialog menu = longPress(launch(null, null));
        assertEquals(app.getResources().getStringArray(R.array.Radio28112_track_titles)[0], shadowOf(menu).getTitle());
        ListAdapter items = menu.getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals(Arrays.asList("Track info", "Share"), Arrays.asList(items.getItem(0).toString(), items.getItem(1).toString()));
    }

    @Test
    public void trackInfoShowsStreamStatusAndSkipsABadPageNextTime() throws Exception {
        Radio28112 activity = launch(item(stream, "Live", AudioItem.TrackType.STREAM), null);
        // The seven comma fields map to current 12, online 1, peak 40, max 100, unique 9, bitrate
        // 128 kbps and the song, as the expected summary shows; the HTML tags around them are
        // accepted.
        page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        trackInfo(activity);
        assertEquals(Arrays.asList("/7.html"), requests);
        // The song is appended to the item title after a blank line.
        assertEquals("Live\n\nArtist - Song", text(activity, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(activity, R.id.shoutcast_text));

        // A page without the comma data gives neither a status text nor a song.
        page = "<html><body><h1>It works</h1></body></html>";
        trackInfo(activity);
        assertEquals(2, requests.size());
        assertEquals("Live", text(activity, R.id.title_text));
        assertEquals(null, text(activity, R.id.shoutcast_text));
        // A third fetch makes no request: the bad page is remembered for this stream, and the
        // title stays plain.
        trackInfo(activity);
        assertEquals(2, requests.size());
        assertEquals("Live", text(activity, R.id.title_text));
    }

    @Test
    public void cancellingTheWaitingDialogCancelsTheTask() {
        // hold makes the server block, so the task is still running when its waiting dialog is
        // cancelled.
        hold = true;
        Radio28112 activity = launch(item(stream, "Live", AudioItem.TrackType.STREAM), null);
        shadowOf(longPress(activity)).clickOnItem(0);
        MetadataTask task = activity.pendingTask;
        Dialog waiting = ShadowDialog.getLatestDialog();
        waiting.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertFalse(waiting.isShowing());
        // Cancelling must both cancel the task and clear pendingTask.
        assertEquals(null, activity.pendingTask);
    }

    @Test
    public void assetFileTagsGoIntoTheDescription() throws Exception {
        // A FILE item in folder "audio" resolves to the asset audio/tone.mp3.
        Radio28112 activity = launch(item("tone.mp3", "Tone", AudioItem.TrackType.FILE), "audio");
        addAsset(activity.getAssets(), "audio/tone.mp3");
        // Every file descriptor maps to the key "asset", so metadata registered under that key is
        // returned when the asset is opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Blue Band");
        trackInfo(activity);
        // Only the album is expected in the description, though the artist is also registered.
        assertEquals(Arrays.asList("Tone", "Blue Album"), Arrays.asList(text(activity, R.id.title_text), text(activity, R.id.description_text)));
    }

    @Test
    public void setRingtoneServiceCopiesTheTrackAndSetsIt() throws Exception {
        // The service is built from the application, so the asset goes into the application's
        // asset manager.
        byte[] data = addAsset(app.getAssets(), "audio/tone.mp3");
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item("tone.mp3", "Tone", AudioItem.TrackType.FILE))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // onHandleIntent is called directly on the created service, so the work runs synchronously
        // on the test thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(SetRingtoneService.RINGTONE_SET, sent.get(sent.size() - 1).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        InputStream in = app.getContentResolver().openInputStream(sound);
        // One spare byte lets the read return more than data.length if the copy were longer, so
        // the count checks the size as well as the content.
        byte[] copied = new byte[data.length + 1];
        assertEquals(data.length, in.read(copied));
        in.close();
        assertEquals(Arrays.toString(data), Arrays.toString(Arrays.copyOf(copied, data.length)));
    }

    @Test
    public void statusPageRules() throws Exception {
        // Everything after the sixth comma stays together as the description, commas included, and
        // the trailing newline is not part of it.
        assertEquals("found 3 0 5 50 2 64 Song, with comma", status("3,0,5,50,2,64,Song, with comma\n"));
        // Six fields without a song, or non-numeric fields, are reported as bad data.
        assertEquals("bad", status("<html><body>3,1,5,50,2,64</body></html>"));
        assertEquals("bad", status("<html><body>Welcome,to,my,home,page,at,last</body></html>"));
        // With the server stopped, the failed connection yields the empty info rather than bad
        // data.
        server.stop(0);
        assertEquals("found empty", status("3,1,5,50,2,64,Song"));
    }

    /** What ShoutcastInfoTask tells its listener for the stream when the server answers the page. */
    private String status(String body) throws Exception {
        page = body;
        final String[] result = new String[1];
        new ShoutcastInfoTask(new ShoutcastInfoListener() {
            @Override
            public void shoutcastInfoFound(String streamUri, ShoutcastInfo i) {
                // This compares identity with ShoutcastInfo.empty(); the stopped-server case
                // expects this branch.
                result[0] = i == ShoutcastInfo.empty() ? "found empty" : "found " + i.currentListeners + " " + i.online + " " + i.peakListeners
                        + " " + i.maxListeners + " " + i.uniqueListeners + " " + i.bitrate + " " + i.getDescription();
            }

            @Override
            public void gotBadData(String url) {
                // Any URL other than the stream is returned as is, so it cannot match "bad".
                result[0] = stream.equals(url) ? "bad" : url;
            }
        }).execute(stream).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private static AudioItem item(String fileName, String title, AudioItem.TrackType type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.fileName = fileName;
        builder.title = title;
        builder.type = type;
        return builder.build();
    }

    /** Opens the radio screen; with an item, it loads the saved playlist of that one item. */
    private Radio28112 launch(AudioItem item, String folder) {
        try {
            if (item != null) {
                // Written to the app's files so that the screen starts with this one item as its
                // playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Radio28112/radio_playlist_255822_137436_28112", null);
                builder.folder = folder;
                builder.items = new ArrayList<>(Arrays.asList(item));
                DataOutputStream out = new DataOutputStream(app.openFileOutput("Radio28112_playlist.json", 0));
                new Playlist.PlaylistFile(builder.build()).writeTo(out);
                out.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        BoundServices.register();
        Radio28112 activity = Robolectric.buildActivity(Radio28112.class).setup().get();
        // Skipped when no item is given; started services before the load intent are consumed and
        // dropped, and the load is handled synchronously by a freshly built manager.
        for (Intent intent; item != null && (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() != null && intent.getAction().endsWith("PlaylistManager.action.LOAD")) {
                Robolectric.buildService(Radio28112_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog longPress(Radio28112 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The long click must be consumed, or no menu dialog would follow.
        assertTrue(recycler.getChildAt(0).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Chooses Track info in the first row's menu and waits for the fetch. */
    private static void trackInfo(Radio28112 activity) throws Exception {
        // Robolectric's showDialog prepares a dialog only when it creates it; a device prepares it each time.
        activity.removeDialog(2);
        shadowOf(longPress(activity)).clickOnItem(0);
        MetadataTask task = activity.pendingTask;
        // When nothing is fetched, no task may be pending; otherwise the background work gets ten
        // seconds to finish.
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A text of the track info dialog, which must be showing; null when hidden. */
    private static String text(Radio28112 activity, int id) {
        Dialog shown = ShadowDialog.getLatestDialog();
        // The info dialog is the support AlertDialog, unlike the platform one used for the row
        // menu.
        assertTrue(shown instanceof android.support.v7.app.AlertDialog && shown.isShowing());
        TextView view = (TextView) activity.trackInfoView.findViewById(id);
        // A hidden view reads as null, which the tests compare against.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Adds an uncompressed asset to the app's assets, as the build would ship it; returns its bytes. */
    private static byte[] addAsset(AssetManager assets, String name) throws Exception {
        // Fixed content, returned so callers can compare the copied bytes.
        byte[] data = {73, 68, 51, 4, 0, 0, 0, 0, 0, 0};
        File zip = File.createTempFile("assets", ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        ZipEntry entry = new ZipEntry("assets/" + name);
        // STORED entries need their size and CRC set before putNextEntry or ZipOutputStream
        // throws; an uncompressed asset can also be opened by file descriptor.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(data);
        out.close();
        // The entry sits under "assets/", as in an APK, so it resolves by the name passed in.
        assets.addAssetPath(zip.getPath());
        return data;
    }
}
