/*
 * Runs File.delete on an AsyncTask worker thread and hands its boolean result to the callback on
 * the main thread.
 */
package com.sydetro.avicii;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteResult(boolean okay);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean okay) {
        callback.onDeleteResult(okay);
    }
}
