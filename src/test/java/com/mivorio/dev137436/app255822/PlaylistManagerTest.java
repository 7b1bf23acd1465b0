/*
 * Drives Radio28112_PlaylistManager by calling onHandleIntent directly, and reads its broadcasts
 * back as "ACTION STATUS" strings. The playlist set through setPlaylist is static and shared by
 * every call and test, which is why save() clears it after writing. LOAD compares the file's
 * last-modified time with MAX_AGE_MILLISECS to decide between loading and reporting STALE. A
 * separate test shows the radio screen asking for LOAD and, when none is fresh, EXPAND. The last
 * tests check Playlist's own cancel, field round trip and navigation rules.
 */
package com.mivorio.dev137436.app255822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The playlist manager through its intents and the radio screen; the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PM prefixes the manager's actions ("action.") and broadcasts ("broadcast."); EXTRA prefixes
     * its extra keys.
     */
    private static final String PM = "com.mivorio.dev137436.app255822.Radio28112.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev137436.app255822.PlaylistManager.extra.";
    private static final String FILE = "Radio28112_playlist.json";
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void managerExpandsSavesAndLoadsFreshNotStale() {
        // With no template playlist set, EXPAND has nothing to expand and reports ERROR_EXPANDING.
        Radio28112_PlaylistManager.setPlaylist(null);
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), handle(expand()));
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder("radio", "Radio");
        template.author = "Mivorio";
        Radio28112_PlaylistManager.setPlaylist(template.build());
        // SAVE_AFTER_EXPANDING makes one EXPAND send two broadcasts, expanded and then saved.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand()));
        assertEquals(PlaylistLoadStatus.SAVED, Radio28112_PlaylistManager.getStatus(app));
        Playlist expanded = Radio28112_PlaylistManager.getPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Radio28112_track_titles);
        // Expansion keeps the template's id and author and adds one item per title in the
        // resources, in resource order.
        assertEquals(Arrays.asList("radio", "Mivorio", titles.length, titles[1]),
                Arrays.asList(expanded.id, expanded.author, expanded.size(), expanded.getItem(1).title));

        File file = app.getFileStreamPath(FILE);
        // A file 2 hours old is within the 24-hour limit, so it loads and counts as FRESH.
        file.setLastModified(System.currentTimeMillis() - 2 * HOUR);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load(24 * HOUR)));
        assertEquals(expanded.items, Radio28112_PlaylistManager.getPlaylist().items);
        assertEquals(PlaylistLoadStatus.FRESH, Radio28112_PlaylistManager.getStatus(app));
        // At 25 hours the same file is older than the limit, and LOAD reports STALE.
        file.setLastModified(System.currentTimeMillis() - 25 * HOUR);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(load(24 * HOUR)));
        assertTrue(file.delete());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load(24 * HOUR)));
        // An empty file name is an error, not a NOT_FOUND.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), handle(managerIntent("LOAD", "")));
    }

    @Test
    public void screenExpandsWhenNoFreshPlaylistAndLoadsTheSavedOneOnEveryCreate() {
        // Saves a one-station playlist and then ages it past 24 hours, so the screen finds only a
        // stale file.
        save(station("stale.mp3", "Old station"));
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 25 * HOUR);
        BoundServices.register();
        ActivityController<Radio28112> controller = Robolectric.buildActivity(Radio28112.class).setup();
        // nextManagerIntent skips the other services the screen starts, such as the cache loader.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(nextManagerIntent("LOAD")));
        // Idling delivers the STALE broadcast to the screen, which reacts by starting EXPAND.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(nextManagerIntent("EXPAND")));
        shadowOf(Looper.getMainLooper()).idle();
        String[] titles = app.getResources().getStringArray(R.array.Radio28112_track_titles);
        // The list shows the expanded resource stations, not the stale "Old station".
        assertEquals(titles[0], shownTitle(controller.get(), titles.length));

        controller.recreate();
        // The file saved by the expansion is now fresh, so a recreated screen loads it instead of
        // expanding again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(nextManagerIntent("LOAD")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titles[0], shownTitle(controller.get(), titles.length));
    }

    @Test
    public void fileKeepsEveryFieldAndAgeRulesHold() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "id";
        builder.name = "name";
        builder.className = "Screen";
        builder.category = "Radio";
        builder.updateMode = Playlist.UpdateMode.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.timestamp = 123L;
        builder.expirationMillis = 456L;
        AudioItem.Builder item = new AudioItem.Builder();
        item.fileName = "song.mp3";
        item.artist = "Artist";
        item.year = "1999";
        builder.items = new ArrayList<>(Arrays.asList(item.build(), station("http://127.0.0.1/live", "Live")));
        Playlist saved = builder.build();
        saved.setCurrentIndex(1);
        save(saved);

        // A modified time one hour in the future is reported STALE at a 24-hour limit, while a
        // limit of 0 still loads the file.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() + HOUR);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(load(24 * HOUR)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load(0)));
        // Every field listed by fields(), including the items and current index 1, survives the
        // save and load.
        assertEquals(fields(saved), fields(Radio28112_PlaylistManager.getPlaylist()));
    }

    @Test
    public void cancelStopsLoadAndExpansion() {
        save(station("a.mp3", "A"));
        Radio28112_PlaylistManager service = Robolectric.buildService(Radio28112_PlaylistManager.class).create().get();
        // The cancel is sent to this one instance, and every request below goes to the same
        // instance.
        service.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        // A load after the cancel ends at once with CANCELLED_LOADING.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(service, load(0)));
        Radio28112_PlaylistManager.setPlaylist(new Playlist.PlaylistBuilder("id", "title").build());
        List<String> sent = handle(service, expand());
        assertEquals("ERROR CANCELLED_EXPANDING", sent.get(0));
        // A cancelled expansion sends its error first and never reports PLAYLIST_EXPANDED.
        assertFalse(sent.contains("PLAYLIST_EXPANDED"));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.cancel();
        // Once the builder is cancelled, addTracks adds none of the tracks it is given.
        Playlist playlist = builder.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"FILE"}).build();
        assertEquals(0, playlist.size());
        assertTrue(builder.isCancelled());
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffleModes() {
        String[] three = {"a", "b", "c"};
        // Three file tracks, starting at index 0 with repeat off, so previous() at the start
        // fails.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "t").addTracks(three, three, three, new String[] {"FILE", "FILE", "FILE"}).build();
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // At the last index with repeat off, neither a manual advance nor a completion moves on,
        // and the index stays 2.
        assertFalse(playlist.advance(Playlist.AdvanceSource.MANUAL));
        assertFalse(playlist.advance(Playlist.AdvanceSource.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes a completion replay the same track: advance succeeds and the index stays
        // 2.
        assertTrue(playlist.advance(Playlist.AdvanceSource.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: forward from 2 to 0, then back from 0 to 2.
        assertTrue(playlist.advance(Playlist.AdvanceSource.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // The shuffle starts from index 2, so 2 is already counted as reached.
        Set<Integer> reached = new HashSet<>(Arrays.asList(2));
        for (int i = 0; i < 5 && playlist.advance(Playlist.AdvanceSource.COMPLETION); i++) {
            // Each successful shuffle advance must reach a track not yet played. With repeat off,
            // the loop ends when advance fails after all 3 are reached.
            assertTrue(reached.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, reached.size());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, a shuffle that has played every track still advances.
        assertTrue(playlist.advance(Playlist.AdvanceSource.COMPLETION));
    }

    /**
     * The fields compared after a round trip; the two lists are compared with equals, element by
     * element, so items are compared as lists.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.name, p.title, p.className, p.folder, p.author, p.imageUrl, p.description, p.category,
                p.updateMode, p.shuffleMode, p.repeatMode, p.createdMillis, p.expirationMillis, p.items, p.getCurrentIndex());
    }

    /**
     * Builds a STREAM item with the given file name and title, like a radio station entry.
     */
    private static AudioItem station(String fileName, String title) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.fileName = fileName;
        item.title = title;
        item.type = AudioItem.TrackType.STREAM;
        return item.build();
    }

    private void save(AudioItem item) {
        // Wraps the item in a one-item playlist under the screen's playlist id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Radio28112/radio_playlist_255822_137436_28112", null);
        builder.items = new ArrayList<>(Arrays.asList(item));
        save(builder.build());
    }

    /**
     * Writes the playlist to FILE through the manager, then clears the static playlist so that a
     * later LOAD has to read the file.
     */
    private void save(Playlist playlist) {
        Radio28112_PlaylistManager.setPlaylist(playlist);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(managerIntent("SAVE", FILE)));
        Radio28112_PlaylistManager.setPlaylist(null);
    }

    /** The title of the first row the screen's list shows, once it shows the given number of rows. */
    private static String shownTitle(Radio28112 activity, int rows) {
        // The adapter is null until the list has content, and counts as 0 rows then.
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(rows, adapter == null ? 0 : adapter.getItemCount());
        return rows == 0 ? null : ((PlaylistAdapter) adapter).playlist.getItem(0).title;
    }

    private Intent nextManagerIntent(String action) {
        // Every service intent before the match is removed from the queue and lost; with no match
        // the test fails.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if ((PM + "action." + action).equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no " + action);
    }

    private static Intent managerIntent(String action, String fileName) {
        return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    private static Intent load(long maxAgeMillis) {
        return managerIntent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private static Intent expand() {
        return managerIntent("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio28112_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio28112_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio28112_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio28112_track_types);
    }

    private List<String> handle(Intent intent) {
        // Each request gets a new manager instance, built with that intent.
        return handle(Robolectric.buildService(Radio28112_PlaylistManager.class, intent).create().get(), intent);
    }

    /** The manager's broadcasts for the intent, as "ACTION STATUS". */
    private List<String> handle(Radio28112_PlaylistManager service, Intent intent) {
        // Clearing first leaves only the broadcasts sent for this intent.
        shadowOf(app).clearBroadcastIntents();
        service.onHandleIntent(intent);
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Strips PM and "broadcast." from the action, so a save reports "PLAYLIST_SAVED". A
            // stale load reports "PLAYLIST_NOT_LOADED STALE".
            sent.add(broadcast.getAction().substring(PM.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
        }
        return sent;
    }
}
