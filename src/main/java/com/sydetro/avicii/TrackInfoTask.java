/*
 * Base for one-shot background lookups built on AsyncTask: doInBackground runs load on the first
 * parameter and stores any exception, then onPostExecute chooses failed or finished from that
 * stored exception.
 */
package com.sydetro.avicii;

import android.os.AsyncTask;

/**
 * A track info lookup: load runs on a worker thread, and its result or exception goes to finished
 * or failed on the UI thread. The screens keep the running task and cancel it with its progress
 * dialog; a cancelled task reports nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives a track's tags; a tag the track lacks is null. */
    interface Callback {
        void failed(Exception exception);

        void finished(String title, String album, String artist, String year);
    }

    /**
     * Written on the worker thread and read in onPostExecute, and AsyncTask makes the write
     * visible there. It is never reset, since an AsyncTask runs only once.
     */
    private Exception error;

    abstract R load(P source) throws Exception;

    abstract void finished(R result);

    abstract void failed(Exception exception);

    @SafeVarargs
    @Override
    protected final R doInBackground(P... sources) {
        try {
            // Only the first source is used; with none, the index exception is caught like any
            // other and goes to failed.
            return load(sources[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        if (error != null) {
            failed(error);
        } else {
            finished(result);
        }
    }
}
