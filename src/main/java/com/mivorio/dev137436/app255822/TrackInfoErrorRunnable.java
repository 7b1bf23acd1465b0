/*
 * A Runnable that holds only the activity, so it can be run later on the UI thread, where dialogs
 * and toasts must be handled.
 */
package com.mivorio.dev137436.app255822;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast about the track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio28112 radio;

    TrackInfoErrorRunnable(Radio28112 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
