/*
 * Deletes a file on an AsyncTask worker thread and hands the outcome to the callback on the main
 * thread.
 */
package com.mivorio.dev137436.app255822;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it was deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteTask.DeleteCallback callback;

    public DeleteTask(DeleteTask.DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete reports failure, including a missing file, as
        // false rather than throwing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onResult(deleted);
    }
}
