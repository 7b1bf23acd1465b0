/*
 * Callback pair for one tag lookup: either found, with its tags, or not found, each naming the
 * file's URI.
 */
package com.mivorio.dev137436.app255822;

/**
 * Receives the tags AudioFileTask or StreamInfoTask read, on the UI thread.
 */
public interface AudioFileListener {
    void audioFileInfoFound(String fileUri, AudioFileInfo info);

    void audioFileInfoNotFound(String fileUri);
}
