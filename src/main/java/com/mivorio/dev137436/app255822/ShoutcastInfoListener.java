/*
 * ShoutcastInfoTask.onPostExecute calls exactly one method per run. Real or empty info goes to
 * shoutcastInfoFound, and an unparseable page goes to gotBadData.
 */
package com.mivorio.dev137436.app255822;

/**
 * Receives the result of a ShoutcastInfoTask on the UI thread.
 */
public interface ShoutcastInfoListener {
    void shoutcastInfoFound(String streamUri, ShoutcastInfo info);

    /**
     * The stream's status page was read but is not a SHOUTcast status line.
     */
    void gotBadData(String url);
}
