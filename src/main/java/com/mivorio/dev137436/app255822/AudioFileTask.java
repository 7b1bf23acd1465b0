/*
 * doInBackground reads the tags away from the listener, and onPostExecute hands the result to the
 * listener. Only the first descriptor passed is read. Any runtime failure while reading gives
 * null, which becomes the not-found callback.
 */
package com.mivorio.dev137436.app255822;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. The descriptor is closed when done.
 */
public class AudioFileTask extends MetadataTask<AssetFileDescriptor, AudioFileInfo> {
    private final AudioFileListener listener;

    public AudioFileTask(AudioFileListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioFileInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new AudioFileInfo(retriever);
        }
        catch (RuntimeException e) {
            // MediaMetadataRetriever reports a bad source with runtime exceptions, so catching
            // them turns any unreadable file into a not-found result.
            return null;
        }
        finally {
            try {
                // The retriever is released and the descriptor closed on every path, success
                // included; an IOException from closing is only logged.
                retriever.release();
                descriptor.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An asset has no URI of its own, so the listener gets null for it.
     */
    @Override
    protected void onPostExecute(AudioFileInfo info) {
        if (info != null) {
            listener.audioFileInfoFound(null, info);
        }
        else {
            listener.audioFileInfoNotFound(null);
        }
    }
}
