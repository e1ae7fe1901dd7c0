/*
 * Runnable that, run against an Audio515879, removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.sydetro.avicii;

import android.widget.Toast;

final class Audio515879_MissingTrackInfoRunnable implements Runnable {
    final Audio515879 audio;

    Audio515879_MissingTrackInfoRunnable(Audio515879 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // closes dialog 3 and shows a long toast; no track info fields are changed
        this.audio.removeDialog(3);
        // The activity itself serves as the toast's Context.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
