/*
 * Wraps a MediaPlayer and records whether start has been called, which gates seeking and the
 * position query. Only start sets the flag, so calls made directly on mediaPlayer leave it
 * unchanged.
 */
package com.mivorio.dev137436.app255822;

import android.media.MediaPlayer;

/**
 * The MediaPlayer AudioService plays through, telling which operations the loaded media allows.
 */
public class PlayerWrapper {
    public enum Capability {
        SEEK_TO
    }

    final MediaPlayer mediaPlayer;
    private boolean started;

    PlayerWrapper(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Seeking needs media that has been started and has a length: a live stream has none.
     */
    public boolean supports(Capability capability) {
        return capability == Capability.SEEK_TO && started && mediaPlayer.getDuration() > 0;
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    void start() {
        mediaPlayer.start();
        started = true;
    }

    /**
     * @return The position in milliseconds, or -1 before the media has started.
     */
    int getPosition() {
        // Example: before start this returns -1 even if the player has a position, so callers can
        // tell not started from position 0.
        return started ? mediaPlayer.getCurrentPosition() : -1;
    }
}
