/*
 * Hosts the settings screen. onCreate places PodcastPreferencesFragment in the layout's content
 * container and sets up a toolbar whose up arrow closes the screen. getDefaultPlayMode lets other
 * code read the play mode chosen there from the default shared preferences.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when nothing is stored under DEFAULT_PLAY_MODE; a stored name that
     * matches no PlayerMode constant makes valueOf throw IllegalArgumentException.
     */
    public static PlayerMode getDefaultPlayMode(Context context) {
        PlayerMode playMode = PlayerMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String modeName = prefs.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name());
            playMode = PlayerMode.valueOf(modeName);
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The toolbar becomes the action bar only if the layout has one; otherwise any existing
        // action bar is configured below.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.show();
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, and super still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // ReceiverHelper is told once the activity has stopped.
        ReceiverHelper.onActivityStopped(this);
    }
}
