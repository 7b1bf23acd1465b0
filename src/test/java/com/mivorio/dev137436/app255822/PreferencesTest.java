/*
 * Checks the preferences screen under Robolectric: its action bar, the DEFAULT_PLAY_MODE list in
 * the fragment hosted in podcast_pref_content, and the static getDefaultPlayMode lookup that reads
 * the stored choice back. The first test drives the screen from creation to finish, and the second
 * runs against the bare application with nothing stored.
 */
package com.mivorio.dev137436.app255822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The preferences screen and its default play mode. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void choosingPlayModeStoresItAndUpdatesSummary() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals("Preferences", actionBar.getTitle().toString());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        // Each entry value must name a PlayerMode constant, because valueOf throws on any other
        // string and that fails the test without an explicit assert.
        for (CharSequence value : mode.getEntryValues()) {
            PlayerMode.valueOf(value.toString());
        }

        // Taking the last index works for any list length; the summary must then equal the entry
        // label at that same index, and the static lookup must return the matching constant.
        int last = mode.getEntryValues().length - 1;
        mode.setValue(mode.getEntryValues()[last].toString());
        assertEquals(mode.getEntries()[last].toString(), mode.getSummary().toString());
        assertEquals(PlayerMode.valueOf(mode.getEntryValues()[last].toString()), PodcastPreferences.getDefaultPlayMode(screen));

        // The up (home) item must finish the activity.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void defaultPlayModeIsStreamWhenNothingStored() {
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }
}
