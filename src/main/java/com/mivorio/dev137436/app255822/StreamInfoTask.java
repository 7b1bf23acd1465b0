/*
 * doInBackground opens the URL with a MediaMetadataRetriever and builds an AudioFileInfo from it.
 * onPostExecute then calls audioFileInfoFound or audioFileInfoNotFound on the listener with the
 * same URI, which was stored in the first step.
 */
package com.mivorio.dev137436.app255822;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class StreamInfoTask extends MetadataTask<String, AudioFileInfo> {
    private final AudioFileListener listener;
    private String fileUri;

    public StreamInfoTask(AudioFileListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioFileInfo doInBackground(String... uris) {
        fileUri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is sent. A failure to open the source is a RuntimeException and
            // leads to null.
            retriever.setDataSource(fileUri, new HashMap<String, String>());
            // AudioFileInfo reads the retriever before the finally block releases it, so the
            // retriever must be read only inside that constructor.
            return new AudioFileInfo(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioFileInfo info) {
        if (info != null) {
            listener.audioFileInfoFound(fileUri, info);
        }
        else {
            listener.audioFileInfoNotFound(fileUri);
        }
    }
}
