/*
 * Single-method listener that TagReaderTask's adapter calls once per lookup.
 */
package com.sydetro.avicii;

/** Receives a track's info on the UI thread: null when its tags could not be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
