/*
 * Closes the activity's getting-track-info dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.sydetro.avicii;

import android.widget.Toast;

final class FailureToastTask implements Runnable {

    final Audio515869 activity;

    FailureToastTask(Audio515869 client) {
        this.activity = client;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio515869.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
