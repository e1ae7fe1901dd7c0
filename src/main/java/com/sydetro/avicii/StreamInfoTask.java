/*
 * Reads a remote track's title, album, artist and year by pointing MediaMetadataRetriever at its
 * URL; the reading and the reporting are TagReaderTask's.
 */
package com.sydetro.avicii;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
final class StreamInfoTask extends TagReaderTask<String> {

    StreamInfoTask(Callback callback) {
        super(callback);
    }

    StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
