package com.mivorio.dev137436.app255822;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch track info (ShoutcastInfoTask, AudioFileTask,
 * StreamInfoTask), so the activity can hold and cancel whichever one is pending.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
