package com.mivorio.dev137436.app255822;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen for podcast options. While resumed, it listens to the default shared
 * preferences and updates any ListPreference whose key changes.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Needs the preference manager that super.onCreate sets up.
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.b);
        // Swap in the inflated screen, detaching the previous one
        boolean changed;
        // The old screen is detached and replaced only when the inflated one is a different
        // object.
        if (preferenceScreen != a_4.b) {
            if (a_4.b != null) {
                a_4.b.l();
            }
            a_4.b = preferenceScreen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && preferenceScreen != null) {
            b = true;
            if (c_3) {
                // The hasMessages check keeps message 1 from being queued twice.
                if (e.hasMessages(1)) {
                } else {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }
        // Uses the same key PodcastPreferences.getDefaultPlayMode reads. onResume dereferences
        // this, so the screen must contain a ListPreference with this key.
        playModePreference = (ListPreference) a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // The listener is registered only between onResume and onPause, so changes made while
        // paused are not delivered.
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because changes made while paused reached no listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // Keys that do not resolve to a ListPreference are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
