/*
 * Tests the download cache against a local HTTP server that answers every request with the same
 * 40000-byte body. FileDownloader is driven directly through onHandleIntent, and AudioCacheService
 * through onStartCommand. runStarted() runs the intent services that the cache service queues.
 * Results are read back from the broadcasts Robolectric records, which broadcast() polls. Each
 * test gets a fresh server and downloader from serve(), and stop() shuts the server down
 * afterwards.
 */
package com.mivorio.dev137436.app255822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/** The download cache, through the intents of FileDownloader and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * EXTRA prefixes every intent extra key; CACHE prefixes the cache service's actions
     * ("action.") and broadcasts ("broadcast.").
     */
    private static final String EXTRA = "com.mivorio.dev137436.app255822.extra.";
    private static final String CACHE = "com.mivorio.dev137436.app255822.AudioCache.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The body of every response, so a complete download is always 40000 bytes of the value 7.
     */
    private final byte[] audio = new byte[40000];
    private HttpServer server;
    private FileDownloader downloader;

    @Before
    public void serve() throws Exception {
        Arrays.fill(audio, (byte) 7);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths beginning "/page" answer as text/html, which download() lists as unacceptable.
            // Paths beginning "/missing" answer 404 but still send the body.
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, audio.length);
            // For "/slow" the cancel reaches the downloader from the server thread after the
            // headers but before the body, so it arrives in the middle of a running download. This
            // relies on serve() having set the downloader field before any request.
            if (path.startsWith("/slow")) {
                downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", url("/slow.mp3")), 0, 2);
            }
            OutputStream body = exchange.getResponseBody();
            body.write(audio);
            exchange.close();
        });
        server.start();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds a download request that refuses text/html responses. A null destination is kept as a
     * null extra.
     */
    private Intent download(String from, String to) {
        return new Intent().putExtra(EXTRA + "FROM_URI", from).putExtra(EXTRA + "TO_PATH", to)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    /** The last broadcast of the action, waiting up to 3 s for work on other threads. */
    private Intent broadcast(String action) throws InterruptedException {
        // Polls up to 300 times, 10 ms apart, idling the main looper each time so posted work can
        // run. The recorded broadcasts are never cleared here, so the result is the latest match,
        // which may come from an earlier step. When nothing matches, the call waits the full 3 s
        // and returns null.
        Intent found = null;
        for (int i = 0; i < 300 && found == null; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                found = action.equals(intent.getAction()) ? intent : found;
            }
        }
        return found;
    }

    /** Runs the next intent the code under test started in the intent service it names. */
    private void runStarted(Class<? extends IntentService> type) throws Exception {
        // Pops the oldest queued start intent; with nothing queued, the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(type).create().get();
        // onHandleIntent is protected on IntentService, so it is called by reflection on the test
        // thread. The call finishes before the looper is idled.
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileDownloaderFetchesToFolderAndReportsErrors() throws Exception {
        File folder = Files.createTempDirectory("dl").toFile();
        downloader.onHandleIntent(download(url("/song.mp3"), folder.getPath()));
        File song = new File(folder, "song.mp3");
        assertNotNull(broadcast(FileDownloader.DOWNLOADING));
        // With one 40000-byte response, the progress value reported is the whole file size.
        assertEquals(40000L, broadcast(FileDownloader.PROGRESS).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(song.getPath(), broadcast(FileDownloader.DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(Arrays.equals(audio, Files.readAllBytes(song.toPath())));

        downloader.onHandleIntent(download(url("/missing.mp3"), folder.getPath()));
        // A 404 response ends in an ERROR broadcast whose message carries the status code.
        assertTrue(broadcast(FileDownloader.ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        downloader.onHandleIntent(download(url("/page.mp3"), folder.getPath()));
        // broadcast() returns the latest ERROR, which here is the one for the rejected text/html
        // page.
        assertEquals(url("/page.mp3"), broadcast(FileDownloader.ERROR).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(folder, "page.mp3").exists());
        // A missing destination folder is refused before any request is made.
        downloader.onHandleIntent(download(url("/song.mp3"), null));
        assertEquals("Invalid parameters", broadcast(FileDownloader.ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // With overwrite off an existing file is kept and reported downloaded.
        shadowOf(app).clearBroadcastIntents();
        File kept = new File(folder, "kept.mp3");
        Files.write(kept.toPath(), new byte[] {1});
        downloader.onHandleIntent(download(url("/song.mp3"), kept.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(kept.getPath(), broadcast(FileDownloader.DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
        // Length 1 is the byte written above, so the downloaded 40000 bytes did not replace it.
        assertEquals(1, kept.length());
    }

    @Test
    public void cancelStopsRunningDownloadAndDropsPartialFile() throws Exception {
        File target = new File(Files.createTempDirectory("dl").toFile(), "slow.mp3");
        // The server sends the cancel while this call is still reading the response.
        downloader.onHandleIntent(download(url("/slow.mp3"), target.getPath()));
        assertEquals(url("/slow.mp3"), broadcast(FileDownloader.CANCELLED).getStringExtra(EXTRA + "FROM_URI"));
        // Waits the full 3 s of broadcast() to prove that no DOWNLOADED was ever sent.
        assertNull(broadcast(FileDownloader.DOWNLOADED));
        assertFalse(target.exists());
        // The cancel intent, queued behind the download, is no download of its own.
        downloader.onHandleIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", url("/slow.mp3")));
        // Handling the leftover cancel intent must not produce an ERROR broadcast.
        assertNull(broadcast(FileDownloader.ERROR));
    }

    @Test
    public void cacheServiceDownloadsKeepsSavesLoadsAndDeletes() throws Exception {
        // Covers one song's whole life in the cache: queued download, cached copy, saved map,
        // reload after a restart, and delete.
        String song = url("/song.mp3");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", song), 0, 1);
        // A download request is marked QUEUED at once; the actual fetch is a FileDownloader start
        // intent left in the queue.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(song));
        runStarted(FileDownloader.class);
        // The cache service rebroadcasts the download under its own prefix, with the path it chose
        // for the song.
        String path = broadcast(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getFilePath(song), path);
        assertEquals(40000, new File(path).length());
        assertEquals("DOWNLOADED", broadcast(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertTrue(service.isCached(song));

        // A second request for a cached song is answered from the cache: ALREADY_IN_CACHE with the
        // same path, and no service started.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", song), 0, 2);
        assertEquals(path, broadcast(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        // A restarted service knows what the saved cache map holds.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, 3);
        // The save runs in AudioCacheSaver, which the cache service starts.
        runStarted(AudioCacheSaver.class);
        assertNotNull(broadcast(CACHE + "broadcast.SAVED"));
        service.onDestroy();
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // A new instance starts with an empty map until the load below has run.
        assertFalse(restarted.isCached(song));
        restarted.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, 1);
        runStarted(AudioCacheLoader.class);
        assertEquals("test_cache.dat", broadcast(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(restarted.isCached(song));
        assertEquals(path, restarted.getFilePath(song));

        // The delete removes both the file on disk and the cache entry.
        restarted.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", song), 0, 2);
        assertEquals(path, broadcast(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(restarted.isCached(song));
    }

    @Test
    public void cacheServiceHoldsLoadDuringSaveAndEndsDeleteAfterDestroy() throws Exception {
        // Neither intent below names a file, so the save and the load use whatever default the
        // service applies.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // A load asked for while the cache is being saved starts once the save has ended.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
        service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 2);
        // Only the saver has been started; the load request is held back.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        runStarted(AudioCacheSaver.class);
        // Running the saver releases the held load, which is now next in the queue.
        runStarted(AudioCacheLoader.class);
        assertNotNull(broadcast(CACHE + "broadcast.LOADED"));

        // A delete that ends after the service is destroyed still removes the file.
        String song = url("/song.mp3");
        File file = File.createTempFile("song", ".mp3");
        // Seeds a cached entry directly, without any download.
        service.setPath(song, file.getPath());
        service.setDownloaded(song, true);
        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", song), 0, 3);
        // Destroying the service right after the request must not stop the delete from finishing,
        // as the broadcast and the missing file below show.
        service.onDestroy();
        assertEquals(file.getPath(), broadcast(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void radioScreenUsesCacheServiceWhileStarted() throws Exception {
        // The radio screen is run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Must come before the activity is built, so the screen's bindService calls get the real
        // service binders.
        BoundServices.register();
        // The first station's file entry is the key under which the cache tracks it.
        String station = app.getResources().getStringArray(R.array.Radio28112_track_files)[0];
        File file = File.createTempFile("station", ".mp3");
        // The recorded path has a suffix, so it names a file that does not exist.
        BoundServices.cache.setPath(station, file.getPath() + ".gone");
        BoundServices.cache.setDownloaded(station, true);
        ActivityController<Radio28112> screen = Robolectric.buildActivity(Radio28112.class).setup();
        Intent load = null;
        // Drains every started service, keeping the last AudioCacheLoader intent; if there is
        // none, load stays null and the next line throws.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            load = intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName()) ? intent : load;
        }
        assertEquals("Radio28112_cache.dat", load.getStringExtra(EXTRA + "FILENAME"));
        // LoadStatusTask marks the cached file that is gone as not downloaded.
        for (int i = 0; i < 500 && BoundServices.cache.isCached(station); i++) {
            Thread.sleep(10);
        }
        assertFalse(BoundServices.cache.isCached(station));

        BoundServices.cache.setPath(station, file.getPath());
        BoundServices.cache.setDownloaded(station, true);
        // The screen's onContextItemSelected treats this item as a request to delete the station's
        // cached file, as the DELETED broadcast below confirms.
        RoboMenuItem delete = new RoboMenuItem(0);
        delete.setGroupId(19);
        screen.get().onContextItemSelected(delete);
        assertEquals(file.getPath(), broadcast(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // Stopping the screen must release every service connection it bound.
        screen.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
